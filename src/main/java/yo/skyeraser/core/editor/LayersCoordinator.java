/*
 * Holds the geometry shared by the photo and the crop frame: the bitmap-to-screen matrix with its
 * inverse, the frame in screen coordinates, and the view and bitmap sizes. Layers push changes
 * through submitPositionMatrix and submitRect and read derived rects back, such as the crop in
 * bitmap pixels. Sizes must be set before the start matrix or frame is requested. It also starts
 * animations and keeps locked true while one runs.
 */
package yo.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import yo.skyeraser.R;
import yo.skyeraser.utils.ScalingUtils;

public class LayersCoordinator {
    private final View baseView;

    /**
     * Kept as exact inverses by submitPositionMatrixInternal; both start as identity.
     */
    private final Matrix bmp2ScrMatrix = new Matrix();
    private final Matrix scr2BmpMatrix = new Matrix();
    private final Rect frameRect = new Rect();
    /**
     * Scratch objects reused between calls; getValidFrameRect returns reuseRect, so its contents
     * change on the next call.
     */
    private final RectF reuseRectF = new RectF();
    private final RectF reuseRectF2 = new RectF();
    private final Rect reuseRect = new Rect();

    private int viewWidth;
    private int viewHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private final int framePadding;

    private boolean locked;
    private GetCurrentMatrixCallback currentMatrixCallback;

    public LayersCoordinator(View view) {
        baseView = view;
        framePadding = view.getResources().getDimensionPixelOffset(R.dimen.crop_frame_padding);
    }

    /**
     * Returns true when the frame lies wholly within the bitmap's on-screen bounds under the new
     * matrix; PhotoLayer uses this to decide on snapping back.
     */
    public boolean submitPositionMatrix(Matrix bmp2ScrMatrix) {
        submitPositionMatrixInternal(bmp2ScrMatrix);

        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        this.bmp2ScrMatrix.mapRect(reuseRectF);

        return reuseRectF.contains(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
    }

    private void submitPositionMatrixInternal(Matrix bmp2ScrMatrix) {
        this.bmp2ScrMatrix.set(bmp2ScrMatrix);
        this.bmp2ScrMatrix.invert(scr2BmpMatrix);
    }

    public RectF getValidBitmapRect() {
        RectF validRect = new RectF();

        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        bmp2ScrMatrix.mapRect(reuseRectF);
        reuseRectF2.set(frameRect);
        validRect.set(reuseRectF);

        ScalingUtils.changeToFit(validRect, reuseRectF2);

        return validRect;
    }

    /**
     * @return if newRect was bound to bounds and has changed dimensions
     */
    public boolean submitRect(Rect newRect) {
        // Clamps in bitmap coordinates, maps back and writes into newRect itself, so the caller's
        // rect changes. Example with a 1000x800 bitmap: a bitmap-space left of -20 becomes 0 and
        // the method returns true.
        boolean modifiedToFit = false;

        reuseRectF.set(newRect);
        scr2BmpMatrix.mapRect(reuseRectF);

        if (reuseRectF.left < 0) {
            reuseRectF.left = 0;
            modifiedToFit = true;
        }
        if (reuseRectF.top < 0) {
            reuseRectF.top = 0;
            modifiedToFit = true;
        }
        if (reuseRectF.right > bitmapWidth) {
            reuseRectF.right = bitmapWidth;
            modifiedToFit = true;
        }
        if (reuseRectF.bottom > bitmapHeight) {
            reuseRectF.bottom = bitmapHeight;
            modifiedToFit = true;
        }

        bmp2ScrMatrix.mapRect(reuseRectF);
        reuseRectF.round(newRect);

        submitRectInternal(newRect);

        return modifiedToFit;
    }

    private void submitRectInternal(Rect newRect) {
        frameRect.set(newRect);
    }

    public void invalidate() {
        baseView.invalidate();
    }

    public void setViewSize(int w, int h) {
        Log.d("LayerCoordinator", String.format("w: %d; h: %d", w, h));
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void setBitmapSize(int w, int h) {
        this.bitmapWidth = w;
        this.bitmapHeight = h;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * Inverting the bitmap-to-screen matrix maps the frame from screen to source-image pixels.
     */
    public Rect getCrop() {
        Matrix bmpToScr = new Matrix();
        bmp2ScrMatrix.invert(bmpToScr);

        RectF cropRectF = new RectF(frameRect);
        bmpToScr.mapRect(cropRectF);

        Rect cropRect = new Rect();
        cropRectF.round(cropRect);
        return cropRect;
    }

    /**
     * Fits the bitmap centered, aspect kept, inside the view inset by framePadding. Example: a
     * 2000x1000 bitmap in a 1080x1920 view with padding 40 scales by 0.5 to (40, 710, 1040, 1210).
     */
    public Matrix getStartPhotoMatrix() {
        final int padding = framePadding;
        Matrix result = new Matrix();

        result.setRectToRect(
                new RectF(0, 0, bitmapWidth, bitmapHeight),
                new RectF(padding, padding, viewWidth - padding, viewHeight - padding), Matrix.ScaleToFit.CENTER);

        return result;
    }

    /**
     * A radius of 0 maps to 0, so the inset is zero and the start frame is the whole bitmap on
     * screen.
     */
    public Rect getStartFrameRect() {
        int radius = (int) scr2BmpMatrix.mapRadius(0);

        RectF r = new RectF(radius, radius, bitmapWidth - radius, bitmapHeight - radius);
        bmp2ScrMatrix.mapRect(r);

        Rect result = new Rect();
        r.round(result);
        return result;
    }

    public boolean isLocked() {
        return locked;
    }

    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new ReleaseLockAnimationListener());
        baseView.startAnimation(animation);
    }

    /**
     * Scales the frame, aspect kept, to the largest centered rect inside the padded view. Example:
     * a 200x100 frame in a 1080x1920 view with padding 40 scales by 5 to (40, 710, 1040, 1210).
     */
    public Rect getValidFrameRect() {
        Matrix matrix = new Matrix();
        reuseRectF.set(frameRect);
        reuseRectF2.set(framePadding, framePadding, viewWidth - framePadding, viewHeight - framePadding);
        matrix.setRectToRect(reuseRectF, reuseRectF2, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(reuseRectF);

        reuseRectF.round(reuseRect);
        return reuseRect;
    }

    public RectF getFrameRectOnBitmap() {
        RectF result = new RectF();
        result.set(frameRect);
        scr2BmpMatrix.mapRect(result);
        return result;
    }

    /**
     * Rewrites the photo layer's live matrix, got through the callback, so anchorRect lands
     * centered in frameRect, then stores both; the callback must be set first.
     */
    public void moveBitmapTo(RectF anchorRect, Rect frameRect) {
        Matrix currentMatrix = currentMatrixCallback.getCurrentMatrix();

        reuseRectF.set(frameRect);
        currentMatrix.setRectToRect(anchorRect, reuseRectF, Matrix.ScaleToFit.CENTER);

        submitRectInternal(frameRect);
        submitPositionMatrixInternal(currentMatrix);
    }

    public void setGetCurrentMatrixCallback(GetCurrentMatrixCallback currentMatrixCallback) {
        this.currentMatrixCallback = currentMatrixCallback;
    }

    private class ReleaseLockAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            locked = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            locked = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    interface GetCurrentMatrixCallback {
        Matrix getCurrentMatrix();
    }
}
