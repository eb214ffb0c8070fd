/*
 * Draws the crop frame's outline and thick L-shaped marks at its four corners. Sizes and one
 * shared color are read from resources once at construction, and FrameLayer calls onDraw with the
 * current frame each time it draws.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import yo.skyeraser.R;

@SuppressWarnings("FieldCanBeLocal")
public class BorderDrawer {
    private final Paint borderPaint;
    private final Paint cornerPaint;
    /**
     * Thickness in pixels of each corner bar; every bar sits outside the frame edge by this much.
     */
    private final int cornerWidth;
    /**
     * How far each corner bar runs along its edge, measured from the frame corner.
     */
    private final int cornerLendth;

    public BorderDrawer(Context context) {
        cornerWidth = context.getResources().getDimensionPixelOffset(R.dimen.crop_corner_width);
        cornerLendth = context.getResources().getDimensionPixelOffset(R.dimen.crop_corner_length);
        int borderWidth = context.getResources().getDimensionPixelOffset(R.dimen.crop_border_width);
        int borderColor = context.getResources().getColor(R.color.crop_border_color);

        borderPaint = PaintFactory.createBorderPaint(borderWidth, borderColor);
        cornerPaint = PaintFactory.createCornerPaint(borderColor);
    }

    /**
     * Draws the outline, then two bars per corner in the order top-left, top-right, bottom-right,
     * bottom-left, each placed just beyond the frame edges. Example with left 100, top 50, corner
     * width 4 and length 30: the first bar spans x 96..100, y 46..80, and the second spans x
     * 96..130, y 46..50.
     */
    public void onDraw(Canvas canvas, Rect frameRect) {
        canvas.drawRect(frameRect, borderPaint);
        canvas.drawRect(
                frameRect.left - cornerWidth, frameRect.top - cornerWidth,
                frameRect.left, frameRect.top + cornerLendth,
                cornerPaint);
        canvas.drawRect(
                frameRect.left - cornerWidth, frameRect.top - cornerWidth,
                frameRect.left + cornerLendth, frameRect.top,
                cornerPaint);

        canvas.drawRect(
                frameRect.right - cornerLendth, frameRect.top - cornerWidth,
                frameRect.right + cornerWidth, frameRect.top,
                cornerPaint);
        canvas.drawRect(
                frameRect.right, frameRect.top - cornerWidth,
                frameRect.right + cornerWidth, frameRect.top + cornerLendth,
                cornerPaint);

        canvas.drawRect(
                frameRect.right, frameRect.bottom - cornerLendth,
                frameRect.right + cornerWidth, frameRect.bottom + cornerWidth,
                cornerPaint);
        canvas.drawRect(
                frameRect.right - cornerLendth, frameRect.bottom,
                frameRect.right + cornerWidth, frameRect.bottom + cornerWidth,
                cornerPaint);

        canvas.drawRect(
                frameRect.left - cornerWidth, frameRect.bottom,
                frameRect.left + cornerLendth, frameRect.bottom + cornerWidth,
                cornerPaint);
        canvas.drawRect(
                frameRect.left - cornerWidth, frameRect.bottom - cornerLendth,
                frameRect.left, frameRect.bottom + cornerWidth,
                cornerPaint);
    }
}
