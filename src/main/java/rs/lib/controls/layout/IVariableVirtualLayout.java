/*
 * Extends the layout contract for virtualised lists. The list can measure its view port from an
 * item count and drop cached sizes for everything or for a single index.
 */
package rs.lib.controls.layout;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

/**
 * A layout that can stand null placeholders in for items, measured by a typical or cached size.
 */
public interface IVariableVirtualLayout extends ILayout {
	boolean isUseVirtualLayout();
	boolean hasVariableItemDimensions();
	float getTypicalItemWidth();
	float getTypicalItemHeight();
	Point measureViewPort(int itemCount, ViewPortBounds viewPortBounds, Point result);
	void resetVariableVirtualCache();
	void resetVariableVirtualCacheAtIndex(int index, DisplayObject item);
}
