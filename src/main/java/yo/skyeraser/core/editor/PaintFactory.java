/*
 * Builds the paints the editor layers draw with: an anti-aliased stroke for borders, and plain
 * fills for corners and for the grey dimming.
 */
package yo.skyeraser.core.editor;

import android.graphics.Paint;

class PaintFactory {
	static Paint createBorderPaint(int width, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		return paint;
	}

	static Paint createCornerPaint(int color) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		return paint;
	}

	static Paint createGrayDimPaint() {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// Alpha 0xCC is 204 of 255, about 80 % opaque.
		paint.setColor(0xCC444444);
		return paint;
	}
}
