/*
 * Declares the contract shared by layouts: arrange a list of display objects inside the given
 * bounds and report the resulting sizes.
 */
package rs.lib.controls.layout;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObject;

public interface ILayout {
	/**
	 * Positions the items inside the given bounds (null for none) and reports the content and
	 * view port size in result (a new one when null).
	 */
	LayoutBoundsResult layout(ArrayList<DisplayObject> items, ViewPortBounds viewPortBounds, LayoutBoundsResult result);
}
