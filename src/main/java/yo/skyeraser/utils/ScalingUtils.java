/*
 * Rectangle helpers that change the RectF passed in rather than returning a new one.
 */
package yo.skyeraser.utils;

import android.graphics.RectF;

public class ScalingUtils {
	/** Sets out to the rect between start (t = 0) and end (t = 1). */
	public static void interpolateRect(RectF out, float t, RectF start, RectF end) {
		// t = 0.5 gives the midpoint of each edge; a t outside 0..1 extrapolates past start or
		// end.
		out.set(start.left + (end.left - start.left) * t,
				start.top + (end.top - start.top) * t,
				start.right + (end.right - start.right) * t,
				start.bottom + (end.bottom - start.bottom) * t);
	}

	/**
	 * Scales rect up about its centre until it is at least as large as frame, then moves it so it
	 * covers frame; rect keeps its aspect ratio.
	 */
	public static void changeToFit(RectF rect, RectF frame) {
		// scale never drops below 1, so a rect already larger than frame is only moved, never
		// shrunk.
		float scale = Math.max(1, Math.max(frame.width() / rect.width(), frame.height() / rect.height()));
		float cx = rect.centerX();
		float cy = rect.centerY();
		float hw = rect.width() * scale / 2;
		float hh = rect.height() * scale / 2;
		rect.set(cx - hw, cy - hh, cx + hw, cy + hh);
		float dx = 0, dy = 0;
		// Example: rect (0,0,100,50) in frame (0,0,200,200) gets scale 4 and becomes
		// (-150,-75,250,125); its bottom falls short of 200, so dy = 75 gives (-150,0,250,200).
		if (rect.left > frame.left) {
			dx = frame.left - rect.left;
		} else if (rect.right < frame.right) {
			dx = frame.right - rect.right;
		}
		if (rect.top > frame.top) {
			dy = frame.top - rect.top;
		} else if (rect.bottom < frame.bottom) {
			dy = frame.bottom - rect.bottom;
		}
		rect.offset(dx, dy);
	}
}
