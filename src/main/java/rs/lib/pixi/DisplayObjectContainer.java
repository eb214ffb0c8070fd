/*
 * Keeps an ordered child list and keeps each child's parent, stage and cached world state in step
 * with it. Adding or removing a child through addChildAt() or removeChild() sets its parent and
 * stage, marks its transform, alpha, visibility and clip rect stale, and calls the child's
 * afterAdded() or afterRemoved(). The invalidate and update methods walk down the tree from here,
 * and hitTest(), dragged() and dispose() also recurse into the children.
 */
package rs.lib.pixi;

import java.util.ArrayList;

import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Signal;

/**
 * A display object with children, drawn in list order (the last child on top). An interactive
 * container receives touches on onMotion, see Stage.onTouchEvent().
 */
public class DisplayObjectContainer extends DisplayObject {
	public final ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();
	public final Signal onMotion = new Signal();
	private boolean myIsInteractive = false;
	boolean myIsHit = false;
	/**
	 * A shared scratch point for hitTest(), reused so no point is allocated per test.
	 */
	private final Point myTempPoint = new Point();

	public void addChild(DisplayObject child) {
		addChildAt(child, children.size());
	}

	/**
	 * A child of this container is only moved, without events; one of another parent is removed from
	 * it first, with the usual events. An index past the end appends. The child has the stage (if any) by the time its doAdded() runs.
	 */
	public void addChildAt(DisplayObject child, int index) {
		if (child.parent == this) {
			children.remove(child);
			// The index counts after the child is taken out: with [a, b, c], moving a to 2 gives
			// [b, c, a].
			children.add(Math.max(0, Math.min(index, children.size())), child);
			invalidateChild(child);
			return;
		}
		// Removing the child first fires the old parent's events and clears the old stage before
		// this parent takes it.
		if (child.parent != null) child.parent.removeChild(child);
		children.add(Math.max(0, Math.min(index, children.size())), child);
		child.parent = this;
		invalidateChild(child);
		// Set before afterAdded(), so the child's code sees the stage.
		if (stage != null) child.setStage(stage);
		child.afterAdded();
	}

	/**
	 * A child of another parent is ignored.
	 */
	public void removeChild(DisplayObject child) {
		int index = children.indexOf(child);
		if (index == -1) return;
		children.remove(index);
		child.parent = null;
		// The stage is cleared before afterRemoved() runs. The child is then invalidated, so its
		// world state is recomputed without the old parent.
		if (child.stage != null) child.setStage(null);
		invalidateChild(child);
		child.afterRemoved();
	}

	public void removeChildren() {
		for (int i = children.size() - 1; i >= 0; i--) {
			// The bound check covers afterRemoved() code that removes other children during the
			// loop.
			if (i < children.size()) removeChild(children.get(i));
		}
	}

	/**
	 * @return the child at index, or null when there is none
	 */
	public DisplayObject getChildAt(int index) {
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	/**
	 * @return the first direct child of that name, or null
	 */
	public DisplayObject getChildByName(String name) {
		for (int i = 0, n = children.size(); i < n; i++) {
			DisplayObject child = children.get(i);
			// A null name matches a child that has no name.
			if (name == null ? child.name == null : name.equals(child.name)) return child;
		}
		return null;
	}

	public void setInteractive(boolean value) {
		myIsInteractive = value;
	}

	public boolean isInteractive() {
		return myIsInteractive;
	}

	/**
	 * Whether the touch being dispatched on onMotion is over this container.
	 */
	public boolean isHit() {
		return myIsHit;
	}

	/**
	 * Without a hitArea, a point hits when it hits a visible child.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		if (hitArea != null) return hitArea.containsCoords(x, y);
		if (children.isEmpty()) return false;
		myTempPoint.x = x;
		myTempPoint.y = y;
		// The point is taken to global space once and then into each child's space, because each
		// child may have its own transform.
		DisplayUtil.localToGlobal(this, myTempPoint, myTempPoint);
		float gx = myTempPoint.x, gy = myTempPoint.y;
		// The last child is tested first, since it is drawn on top.
		for (int i = children.size() - 1; i >= 0; i--) {
			DisplayObject child = children.get(i);
			if (!child.isVisible()) continue;
			myTempPoint.x = gx;
			myTempPoint.y = gy;
			// A child whose conversion gives null is skipped.
			if (DisplayUtil.globalToLocal(child, myTempPoint, myTempPoint) == null) continue;
			if (child.hitTest(myTempPoint.x, myTempPoint.y)) return true;
		}
		return false;
	}

	/**
	 * A drag started over this container cancels presses below it.
	 */
	@Override
	public void dragged() {
		super.dragged();
		for (int i = 0; i < children.size(); i++) children.get(i).dragged();
	}

	/**
	 * Disposes the children too, after doBeforeChildrenDispose().
	 */
	@Override
	public void dispose() {
		if (myIsDisposed) return;
		doBeforeChildrenDispose();
		for (int i = children.size() - 1; i >= 0; i--) {
			// Disposing a child may take it, or others, out of the list; hence the reverse order
			// and the bound check.
			if (i < children.size()) children.get(i).dispose();
		}
		super.dispose();
	}

	protected void doBeforeChildrenDispose() {
	}

	@Override
	protected void setStage(Stage value) {
		// On attach, this container gets the stage before its children. On detach, it keeps the
		// stage until the children have lost theirs.
		if (value != null) super.setStage(value);
		for (int i = 0; i < children.size(); i++) children.get(i).setStage(value);
		if (value == null) super.setStage(null);
	}

	@Override
	protected void updateTransform() {
		super.updateTransform();
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// Hidden children, and their subtrees, are not updated in this pass.
			if (child.isVisible()) child.updateTransform();
		}
	}

	/**
	 * The composite is this object's own transform followed by the parent's composite; children
	 * follow.
	 */
	@Override
	public void updateColorTransform() {
		myColorTransformInvalid = false;
		float[] parentCt = parent == null ? null : parent.myCompositeColorTransform;
		// Without either transform, the composite is dropped to null.
		if (myColorTransform == null && parentCt == null) myCompositeColorTransform = null;
		else {
			if (myCompositeColorTransform == null) myCompositeColorTransform = CtvUtil.createVector();
			if (myColorTransform != null) CtvUtil.copy(myColorTransform, myCompositeColorTransform);
			else CtvUtil.identity(myCompositeColorTransform);
			// The parent's composite is already current, because this method updates a parent
			// before its children.
			if (parentCt != null) CtvUtil.concatTransforms(myCompositeColorTransform, parentCt);
		}
		for (int i = 0; i < children.size(); i++) children.get(i).updateColorTransform();
	}

	@Override
	protected void invalidateWorldTransform(boolean sureOkIsOnStage) {
		super.invalidateWorldTransform(sureOkIsOnStage);
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// a child with stale transform and clip has only stale descendants
			if (!child.myWorldTransformOutOfDate || !child.myWorldClipRectOutOfDate) child.invalidateWorldTransform(sureOkIsOnStage);
		}
	}

	@Override
	protected void invalidateWorldAlpha() {
		super.invalidateWorldAlpha();
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// A child already flagged has its subtree flagged too, so it is skipped.
			if (!child.myWorldAlphaOutOfDate) child.invalidateWorldAlpha();
		}
	}

	@Override
	protected void invalidateWorldVisible() {
		super.invalidateWorldVisible();
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (!child.myWorldVisibleOutOfDate) child.invalidateWorldVisible();
		}
	}

	@Override
	protected void invalidateWorldClipRect() {
		super.invalidateWorldClipRect();
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (!child.myWorldClipRectOutOfDate) child.invalidateWorldClipRect();
		}
	}

	/**
	 * A child that changed parent is stale through its whole subtree.
	 */
	private static void invalidateChild(DisplayObject child) {
		child.invalidateWorldTransform(false);
		child.invalidateWorldAlpha();
		child.invalidateWorldVisible();
		child.invalidateWorldClipRect();
		// Unlike the world state, which is only marked stale, the color composite is recomputed at
		// once under the new parent.
		child.updateColorTransform();
	}
}
