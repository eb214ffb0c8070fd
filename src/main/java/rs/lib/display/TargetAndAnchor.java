/*
 * Describes a place to add display objects in a container, ordered relative to an anchor child.
 */
package rs.lib.display;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * Where to put an object: into target, just below anchor when anchor is a child of target, else
 * on top.
 */
public class TargetAndAnchor {
	public DisplayObjectContainer target;
	public DisplayObject anchor;

	public void add(DisplayObject ob) {
		// target must be set. Inserting at the anchor's index pushes the anchor up by one.
		int index = anchor == null ? -1 : target.children.indexOf(anchor);
		if (index == -1) target.addChild(ob);
		else target.addChildAt(ob, index);
	}
}
