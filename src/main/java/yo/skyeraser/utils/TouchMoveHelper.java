/*
 * Keeps the last pointer position between events, so each move adds only its delta to the shared
 * matrix, which is changed in place. reset drops the drag state without touching the matrix.
 */
package yo.skyeraser.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Moves the given matrix by one finger drags; returns true from onTouchEvent when the event
 * belonged to a drag.
 */
public class TouchMoveHelper {
	private final Matrix myMatrix;
	private boolean myIsMoving;
	private float myLastX;
	private float myLastY;

	public TouchMoveHelper(Matrix matrix) {
		myMatrix = matrix;
	}

	public void reset() {
		myIsMoving = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			// DOWN only records the point; nothing is translated until a move.
			case MotionEvent.ACTION_DOWN:
				myIsMoving = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that was reset by a pinch starts again from here without a jump.
				if (myIsMoving) {
					// A move from (10,10) to (15,12) adds a translation of (5,2).
					myMatrix.postTranslate(x - myLastX, y - myLastY);
				}
				myIsMoving = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean wasMoving = myIsMoving;
				myIsMoving = false;
				// A tap counts too, because DOWN already set the flag.
				return wasMoving;
			default:
				// Other actions, such as a second pointer going down, leave the last point
				// unchanged.
				return false;
		}
		myLastX = x;
		myLastY = y;
		return true;
	}
}
