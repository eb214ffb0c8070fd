/*
 * Tracks the photo pixel the colour killer aims at and draws the aim ring there. start() fixes the
 * screen-to-photo mapping and the offset between finger and pixel. move() and end() then map each
 * new touch through the same inverted matrix, so the pick keeps its distance from the finger.
 * onDraw reads the photo and the mask at that pixel on every frame.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * The aim of the colour killer: a ring that follows the finger and is filled with the photo colour
 * under it. The ring is red when that pixel is already in the mask.
 */
public class ColorKillerHint {
	private static final float RADIUS = 40;
	private final Bitmap myPhoto;
	private final Bitmap myMask;
	private final Paint myFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint myRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int myMaskColor;
	/**
	 * The screen-to-photo matrix, set by start; a move before start maps through the identity.
	 */
	private final Matrix myInverted = new Matrix();
	private final Point myPoint = new Point();
	/**
	 * Reused for every mapping, so moves allocate nothing.
	 */
	private final float[] myTemp = new float[2];
	private float myOffsetX;
	private float myOffsetY;

	public ColorKillerHint(Bitmap photo, Bitmap mask, int maskColor, int maskAlpha) {
		myPhoto = photo;
		myMask = mask;
		myMaskColor = Color.argb(maskAlpha, Color.red(maskColor), Color.green(maskColor), Color.blue(maskColor));
		myRingPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * screenX/Y is the touch, imageX/Y the photo pixel under it; the offset between them through
	 * the inverted matrix places later moves.
	 */
	public void start(int screenX, int screenY, int imageX, int imageY, Matrix drawMatrix) {
		drawMatrix.invert(myInverted);
		map(screenX, screenY);
		// For example, the touch maps to (100.4, 50) and the pixel is (103, 50), so the offset is
		// (2.6, 0); a later move mapping to (120, 60) then picks (123, 60).
		myOffsetX = imageX - myTemp[0];
		myOffsetY = imageY - myTemp[1];
		myPoint.set(imageX, imageY);
	}

	public void move(int screenX, int screenY) {
		map(screenX, screenY);
		myPoint.set(Math.round(myTemp[0] + myOffsetX), Math.round(myTemp[1] + myOffsetY));
	}

	public void end(int screenX, int screenY) {
		move(screenX, screenY);
	}

	public Point getPointToKill() {
		// The same Point object each time, overwritten by later moves.
		return myPoint;
	}

	public void onDraw(Canvas canvas, Matrix drawMatrix, int paddingX, int paddingY) {
		int x = myPoint.x;
		int y = myPoint.y;
		if (x < 0 || y < 0 || x >= myPhoto.getWidth() || y >= myPhoto.getHeight())
			return;
		// The canvas already holds drawMatrix; the radius is divided by its scale to keep a fixed
		// size on screen.
		float radius = RADIUS / Math.max(drawMatrix.mapRadius(1), 0.001f);
		// The alpha is forced to opaque, so a transparent pixel still shows its colour.
		myFillPaint.setColor(myPhoto.getPixel(x, y) | 0xFF000000);
		// At a scale of 2 the radius is 20 photo pixels and the stroke 4, drawn as 40 and 8 on
		// screen.
		myRingPaint.setStrokeWidth(radius / 5);
		myRingPaint.setColor(Color.alpha(myMask.getPixel(x, y)) != 0 ? myMaskColor : Color.WHITE);
		canvas.drawCircle(x + paddingX, y + paddingY, radius, myFillPaint);
		canvas.drawCircle(x + paddingX, y + paddingY, radius, myRingPaint);
	}

	private void map(int screenX, int screenY) {
		myTemp[0] = screenX;
		myTemp[1] = screenY;
		myInverted.mapPoints(myTemp);
	}
}
