/*
 * Moves a display object by linear interpolation between two points; set the start and the finish
 * before calling setPhase().
 */
package rs.lib.transition;

import rs.lib.pixi.DisplayObject;

/**
 * Places an object on the straight way from a start point to a finish point by phase 0..1.
 */
public class CoordinateTransition {
	private DisplayObject myTarget;
	private float myStartX, myStartY, myFinishX, myFinishY;

	public CoordinateTransition(DisplayObject target) {
		myTarget = target;
	}

	public void setStart(float x, float y) {
		myStartX = x;
		myStartY = y;
	}

	public void setFinish(float x, float y) {
		myFinishX = x;
		myFinishY = y;
	}

	public void setPhase(float phase) {
		// Phase is not clamped: start (0, 0), finish (100, 40) and phase 0.25 give (25, 10), and
		// phase 1.5 goes past the finish.
		myTarget.setX(myStartX + (myFinishX - myStartX) * phase);
		myTarget.setY(myStartY + (myFinishY - myStartY) * phase);
	}
}
