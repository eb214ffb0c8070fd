/*
 * Maps a touch point through a matrix into a fresh two-element array, leaving the event unchanged.
 */
package yo.skyeraser.ui.helper;

import android.graphics.Matrix;
import android.view.MotionEvent;

public class MathOperations {
	/** The event's point mapped through the matrix, as {x, y}. */
	public static float[] mapPoints(Matrix matrix, MotionEvent event) {
		float[] point = {event.getX(), event.getY()};
		matrix.mapPoints(point);
		return point;
	}
}
