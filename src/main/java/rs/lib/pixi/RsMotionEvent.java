/*
 * Wraps a platform MotionEvent for Stage.onTouchEvent. One instance goes to every receiver of a
 * touch, so consumed, once set, stays set for later receivers.
 */
package rs.lib.pixi;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch in stage coordinates. consumed tells later receivers that someone acted on it;
 * transparent (reset to false before each receiver) lets it pass on to objects lying beneath the
 * receiver. The time the host stamped is not kept.
 */
public class RsMotionEvent extends Event {
	public boolean consumed = false;
	public boolean transparent = false;
	private final MotionEvent myMotionEvent;

	public RsMotionEvent(MotionEvent motionEvent, long time) {
		super("motion");
		myMotionEvent = motionEvent;
	}

	public MotionEvent getMotionEvent() {
		return myMotionEvent;
	}

	public int getAction() {
		// Masked, so the pointer index bits are dropped and ACTION_POINTER_DOWN stays distinct
		// from ACTION_DOWN.
		return myMotionEvent.getActionMasked();
	}

	public float getX() {
		// Coordinates of the first pointer only.
		return myMotionEvent.getX();
	}

	public float getY() {
		return myMotionEvent.getY();
	}

	public boolean isDown() {
		return getAction() == MotionEvent.ACTION_DOWN;
	}

	public boolean isMove() {
		return getAction() == MotionEvent.ACTION_MOVE;
	}

	public boolean isUp() {
		return getAction() == MotionEvent.ACTION_UP;
	}
}
