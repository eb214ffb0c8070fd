/*
 * Lets the user drag the edges or corners of a crop frame over the photo, dims the area outside
 * it, and animates the frame to fill the view after a drag. Touch down picks the grabbed edges and
 * each move drags them, then passes the rect through LayersCoordinator.submitRect, which clamps it
 * to the bitmap in place. On up or cancel the frame grows toward the padded view size while
 * FrameAnimation refits the photo so the same bitmap area stays under the frame. The one frameRect
 * object is edited in place by the touch code and the animation.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.skyeraser.R;
import yo.skyeraser.utils.ScalingUtils;

public class FrameLayer {
    private final Rect frameRect;
    private final int borderTouchPadding;
    private final Paint rectPaint;

    private final LayersCoordinator layersCoordinator;
    private final BorderDrawer borderDrawer;
    private final int borderMargin;
    private BorderType activeBorderType;

    public FrameLayer(Context context, LayersCoordinator layersCoordinator) {
        this.rectPaint = PaintFactory.createGrayDimPaint();
        this.activeBorderType = BorderType.NONE;
        this.layersCoordinator = layersCoordinator;

        // The frame starts as the bitmap mapped to screen, so the photo matrix must already be
        // submitted to the coordinator.
        frameRect = layersCoordinator.getStartFrameRect();

        borderMargin = context.getResources().getDimensionPixelOffset(R.dimen.base_border_margin);
        borderTouchPadding = context.getResources().getDimensionPixelOffset(R.dimen.crop_border_touch_padding);

        // Registers the start frame; submitRect may shrink frameRect in place to the bitmap
        // bounds.
        layersCoordinator.submitRect(frameRect);

        borderDrawer = new BorderDrawer(context);
    }

    /**
     * The DIFFERENCE clip limits the dim fill to the outside of the frame; restore drops the clip
     * before the border and corner marks are drawn.
     */
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(frameRect, Region.Op.DIFFERENCE);
        canvas.drawColor(0xCC444444, PorterDuff.Mode.SRC_OVER);
        canvas.restore();

        borderDrawer.onDraw(canvas, frameRect);
    }

    /**
     * Returns false when no edge is grabbed, so the event is not consumed. On up or cancel the
     * frame is animated whenever it differs from the view-fitted rect, even if nothing was
     * grabbed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activeBorderType = pickBorder(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeBorderType != BorderType.NONE) {
                    updateRect(event);
                    layersCoordinator.submitRect(frameRect);
                    layersCoordinator.invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (activeBorderType == BorderType.NONE) {
                    result = false;
                }
                activeBorderType = BorderType.NONE;
                // The returned rect is the coordinator's scratch object; FrameAnimation copies it
                // at once.
                Rect validFrameRect = layersCoordinator.getValidFrameRect();
                if (!frameRect.equals(validFrameRect)) {
                    interpolateTransition(validFrameRect);
                }
                return result;
        }
        if (activeBorderType == BorderType.NONE) {
            result = false;
        }
        return result;
    }

    public void interpolateTransition(Rect toRect) {
        RectF frameRectOnBitmap = layersCoordinator.getFrameRectOnBitmap();
        FrameAnimation frameAnimation = new FrameAnimation(frameRect, toRect, frameRectOnBitmap);
        layersCoordinator.startAnimation(frameAnimation);
    }

    /**
     * An edge is hit when the touch lies within borderTouchPadding of it and within its span
     * widened by the same padding, so a touch near a corner hits two edges. Example with padding
     * 24 and left edge 100: x 120 counts, x 124 does not.
     */
    private BorderType pickBorder(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        return BorderType.createFrom(
                closeEnough(frameRect.left, x) && isWithin(y, frameRect.top, frameRect.bottom),
                closeEnough(frameRect.top, y) && isWithin(x, frameRect.left, frameRect.right),
                closeEnough(frameRect.right, x) && isWithin(y, frameRect.top, frameRect.bottom),
                closeEnough(frameRect.bottom, y) && isWithin(x, frameRect.left, frameRect.right)
        );
    }

    private boolean closeEnough(float val, float standard) {
        return Math.abs(val - standard) < borderTouchPadding;
    }

    private boolean isWithin(float val, float menValue, float maxValue) {
        return val > menValue - borderTouchPadding && val < maxValue + borderTouchPadding;
    }

    /**
     * Moves each grabbed edge to the finger only while the finger stays beyond the opposite edge
     * by at least borderTouchPadding, which stops the frame from collapsing or flipping. Example
     * with padding 24 and right edge 500: dragging the left edge to x 480 is ignored, while x 470
     * sets left to 470. Coordinates are truncated to int, and sort() keeps left <= right and top
     * <= bottom.
     */
    @SuppressWarnings("Duplicates")
    private void updateRect(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (activeBorderType.isL() &&
                !closeEnough(x, frameRect.right) &&
                x < frameRect.right) {
            frameRect.left = (int) x;
        }
        if (activeBorderType.isT() &&
                !closeEnough(y, frameRect.bottom) &&
                y < frameRect.bottom) {
            frameRect.top = (int) y;
        }
        if (activeBorderType.isR() &&
                !closeEnough(x, frameRect.left) &&
                x > frameRect.left) {
            frameRect.right = (int) x;
        }
        if (activeBorderType.isB() &&
                !closeEnough(y, frameRect.top) &&
                y > frameRect.top) {
            frameRect.bottom = (int) y;
        }

        frameRect.sort();
    }

    /**
     * The anchor is the frame's region on the bitmap, captured at release. Each step rounds the
     * interpolated rect into the shared frameRect and refits the photo so the anchor fills it.
     */
    private class FrameAnimation extends Animation {
        private final RectF frameStart = new RectF();
        private final RectF frameEnd = new RectF();
        private final RectF frameRectF = new RectF();
        private final RectF anchorRectOnBitmap = new RectF();

        public FrameAnimation(Rect frameStart, Rect frameEnd, RectF anchorRectOnBitmap) {
            this.frameStart.set(frameStart);
            this.frameEnd.set(frameEnd);
            this.anchorRectOnBitmap.set(anchorRectOnBitmap);
            this.setDuration(300);
            this.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ScalingUtils.interpolateRect(frameRectF, interpolatedTime, frameStart, frameEnd);
            frameRectF.round(frameRect);

            layersCoordinator.moveBitmapTo(anchorRectOnBitmap, frameRect);
            layersCoordinator.invalidate();
        }
    }
}
