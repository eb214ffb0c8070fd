/*
 * Shows a PhotoData photo with the area below a horizon row shaded, and lets the user drag that
 * row. onDraw builds a matrix from bitmap coordinates to view coordinates, draws the photo and
 * shading through it, and keeps its inverse. onTouchEvent uses that inverse to turn the finger
 * position back into a bitmap row, clamps it and stores it as the horizon level in the PhotoData's
 * landscape info. setPhotoData has to run before touches arrive, and a draw has to run before the
 * inverse holds more than the identity matrix a new Matrix starts with.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.helper.MathOperations;

public class HorizonView extends View {

    private PhotoData myPhotoData;
    private Paint myFillAreaPaint;

    private Rect myContainerRect = new Rect();
    private RectF myContainerRectF = new RectF();
    private Rect myOutRect = new Rect();
    private RectF myOutRectF = new RectF();
    private float[] myTempPoints = new float[2];

    private Matrix myScaleMatrix = new Matrix();
    private Matrix myInvertedMatrix = new Matrix();

    private Drawable myThumbDrawable;


    public HorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoData(PhotoData photoData) {
        myPhotoData = photoData;
        // A level of 0 counts as unset and becomes the middle row; for example, a 1200-pixel-tall
        // photo starts at 600. A level dragged to the very top is also 0, so it is reset if
        // setPhotoData runs again.
        if (myPhotoData.landscapeInfo.getHorizonLevel() == 0) {
            myPhotoData.landscapeInfo.setHorizonLevel(myPhotoData.photo.getHeight() / 2);
        }
        myFillAreaPaint = new Paint();
        myFillAreaPaint.setStyle(Paint.Style.FILL);
        myFillAreaPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));

        myThumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
        if (myThumbDrawable != null) {
            // The callback lets the drawable ask this view to redraw.
            myThumbDrawable.setCallback(this);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PhotoData photoData = myPhotoData;
        if (photoData != null) {
            Bitmap bitmap = photoData.photo;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int horizonLevel = myPhotoData.landscapeInfo.getHorizonLevel();

            int gravity = Gravity.CENTER;
            myContainerRect.set(0, 0, getWidth(), getHeight());
            // With centre gravity this gives a box of the bitmap's own size, centred in the view.
            // For a 1000x800 view and a 600x400 bitmap, myOutRect is (200, 200, 800, 600).
            GravityCompat.apply(gravity, bitmapWidth, bitmapHeight, myContainerRect,
                    myOutRect, 8388608);

            myContainerRectF.set(0, 0, bitmapWidth, bitmapHeight);
            myOutRectF.set(myOutRect);
            // Maps the whole bitmap onto myOutRect; in the example above the rectangles are the
            // same size, so the matrix is a translation by (200, 200).
            myScaleMatrix.setRectToRect(myContainerRectF, myOutRectF, Matrix.ScaleToFit.CENTER);

            // Kept for onTouchEvent, which reads whatever the last draw left here.
            myScaleMatrix.invert(myInvertedMatrix);

            // Save and restore keep the bitmap matrix off the bubble, which is drawn afterwards in
            // view coordinates.
            canvas.save();
            canvas.concat(myScaleMatrix);


            canvas.drawBitmap(bitmap, 0, 0, null);
            // Shading runs from the horizon row to the bottom edge, in bitmap coordinates.
            canvas.drawRect(0, horizonLevel, bitmapWidth, bitmapHeight, myFillAreaPaint);

            canvas.restore();

            myTempPoints[0] = 0;
            myTempPoints[1] = horizonLevel;
            // Moves the horizon row into view coordinates so the bubble sits on the drawn line;
            // row 100 under the translation above gives y = 300.
            myScaleMatrix.mapPoints(myTempPoints);
            int bubbleY = (int) myTempPoints[1];

            int thumbHeight = myThumbDrawable.getIntrinsicHeight();
            int thumbWidth = myThumbDrawable.getIntrinsicWidth();
            // Centres the bubble horizontally in the view and vertically on the line.
            myThumbDrawable.setBounds((getWidth() - thumbWidth) / 2, bubbleY - thumbHeight / 2,
                    (thumbWidth + getWidth()) / 2, bubbleY + thumbHeight / 2);
            myThumbDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Only moves change the level; returning true for down keeps the gesture's later move and
        // up events coming to this view.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The touch point goes through the inverse of the last drawn matrix, and the second
            // value is used as a bitmap row.
            int y = (int) MathOperations.mapPoints(myInvertedMatrix, event)[1];
            int height = myPhotoData.photo.getHeight();
            // Clamps to 0..height inclusive, so dragging above or below the photo pins the line to
            // its edge.
            if (y < 0) {
                y = 0;
            }
            if (y > height) {
                y = height;
            }
            myPhotoData.landscapeInfo.setHorizonLevel(y);
            invalidate();
            result = true;
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN){
            result = true;
        }
        return result;
    }
}
