/*
 * Draws the source photo through a position matrix, lets the user pan with one finger and
 * pinch-zoom with two, and reports each matrix change to LayersCoordinator. When a gesture ends
 * with the crop frame outside the photo, BitmapAnimation moves the photo to the rect the
 * coordinator returns as valid. The one positionMatrix object is read by onDraw, given to
 * TouchMoveHelper, returned by getCurrentMatrix and rewritten by the coordinator and the
 * animation.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.skyeraser.utils.ScalingUtils;
import yo.skyeraser.utils.TouchMoveHelper;

public class PhotoLayer implements LayersCoordinator.GetCurrentMatrixCallback {

    private final Matrix positionMatrix;
    private final Bitmap sourceBitmap;
    private final ScaleGestureDetector myScaleDetector;
    private final LayersCoordinator layersCoordinator;
    private final TouchMoveHelper touchMoveHelper;

    public PhotoLayer(Context context, LayersCoordinator layersCoordinator, Bitmap sourceBitmap) {
        this.layersCoordinator = layersCoordinator;
        this.sourceBitmap = sourceBitmap;

        // Needs the coordinator's view and bitmap sizes already set; the matrix is submitted last
        // so the coordinator's matrices match it before any rect is mapped.
        positionMatrix = layersCoordinator.getStartPhotoMatrix();
        layersCoordinator.setGetCurrentMatrixCallback(this);

        myScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        touchMoveHelper = new TouchMoveHelper(positionMatrix);
        layersCoordinator.submitPositionMatrix(positionMatrix);
    }

    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(sourceBitmap, positionMatrix, null);
    }

    /**
     * Single-finger events go to the drag helper unless a pinch is running, in which case the
     * helper is reset instead. Every event also reaches the scale detector, whose result is
     * returned, so handleAction can run twice for one event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (myScaleDetector.isInProgress() || event.getPointerCount() != 1) {
            touchMoveHelper.reset();
        } else if (touchMoveHelper.onTouchEvent(event)) {
            handleAction(event);
        }
        if (myScaleDetector.onTouchEvent(event)) {
            handleAction(event);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only when the last finger lifts with the frame sticking out of the photo is the photo
     * animated back.
     */
    private void handleAction(MotionEvent event) {
        layersCoordinator.invalidate();
        boolean frameRectInside = layersCoordinator.submitPositionMatrix(positionMatrix);
        if (event.getAction() == MotionEvent.ACTION_UP && !frameRectInside) {
            interpolateTransition(layersCoordinator.getValidBitmapRect());
        }
    }

    private void interpolateTransition(RectF validRect) {
        if (validRect != null) {
            // Starts from the photo's current screen rect; the full bitmap rect is kept to rebuild
            // the matrix at each step.
            RectF bitmapRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            RectF screenRect = new RectF();
            positionMatrix.mapRect(screenRect, bitmapRect);

            BitmapAnimation bitmapAnimation = new BitmapAnimation(bitmapRect, screenRect, validRect);
            layersCoordinator.startAnimation(bitmapAnimation);
        }
    }

    @Override
    public Matrix getCurrentMatrix() {
        return positionMatrix;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float myLastFocusX = 0;
        private float myLastFocusY = 0;

        /**
         * Scales about the new focus and also pans by how far the focus moved since the last call.
         * Example with factor 1 and focus moving from (100, 100) to (110, 100): every point shifts
         * 10 pixels right. postConcat applies the step in screen space.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            float nextFocusX = detector.getFocusX();
            float nextFocusY = detector.getFocusY();

            Matrix matrix = new Matrix();

            matrix.postTranslate(-nextFocusX, -nextFocusY);
            matrix.postScale(factor, factor);
            matrix.postTranslate(nextFocusX - myLastFocusX + nextFocusX, nextFocusY - myLastFocusY + nextFocusY);

            myLastFocusX = nextFocusX;
            myLastFocusY = nextFocusY;

            positionMatrix.postConcat(matrix);

            return true;
        }

        /**
         * Records the starting focus so the first onScale adds no pan.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            myLastFocusX = detector.getFocusX();
            myLastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    private class BitmapAnimation extends Animation {

        private final RectF bitmapRect;
        private final RectF startRect = new RectF();
        private final RectF endRect = new RectF();
        private final RectF currentRect = new RectF();

        private BitmapAnimation(RectF bitmapRect, RectF startRect, RectF endRect) {
            this.bitmapRect = new RectF();
            this.bitmapRect.set(bitmapRect);
            this.startRect.set(startRect);
            this.endRect.set(endRect);
            this.setDuration(300);
            this.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Each step fits the whole bitmap centered in the interpolated rect, then resubmits the
         * matrix so the coordinator's inverse stays current.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ScalingUtils.interpolateRect(currentRect, interpolatedTime, startRect, endRect);
            positionMatrix.setRectToRect(bitmapRect, currentRect, Matrix.ScaleToFit.CENTER);
            layersCoordinator.submitPositionMatrix(positionMatrix);
            layersCoordinator.invalidate();
        }
    }
}
