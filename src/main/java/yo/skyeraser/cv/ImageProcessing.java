/*
 * Static bitmap helpers for the editor: fitting a photo to the screen, veiling everything outside
 * an area, and making a square thumbnail with the masked part removed.
 */
package yo.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import yo.skyeraser.core.PhotoData;

public class ImageProcessing {
	/** The scale that fits the photo inside a screen of the given size. */
	public static float getScaleFactor(Bitmap photo, int screenWidth, int screenHeight) {
		// A screen with no size yet falls back to scale 1.
		if (screenWidth <= 0 || screenHeight <= 0)
			return 1;
		// A 4000x3000 photo on a 1080x1920 screen gives min(0.27, 0.64) = 0.27.
		return Math.min((float) screenWidth / photo.getWidth(), (float) screenHeight / photo.getHeight());
	}

	/** A veil of the same size: clear where area has keepColor, fadeColor everywhere else. */
	public static Bitmap grayOut(Bitmap area, int keepColor, int fadeColor) {
		int w = area.getWidth();
		int h = area.getHeight();
		int[] pixels = new int[w * h];
		area.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// The match is exact, alpha included.
			pixels[i] = pixels[i] == keepColor ? 0 : fadeColor;
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * A side x side square from the middle of the photo with the masked (sky) part cut out, so it
	 * is transparent.
	 */
	public static Bitmap createThumbnail(PhotoData data, int side) {
		Bitmap photo = data.photo;
		Bitmap cut = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cut);
		canvas.drawBitmap(photo, 0, 0, null);
		if (data.mask != null) {
			Paint paint = new Paint();
			// DST_OUT clears the copy wherever the mask is opaque.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(data.mask, 0, 0, paint);
		}
		int size = Math.min(photo.getWidth(), photo.getHeight());
		int left = (photo.getWidth() - size) / 2;
		// A 4000x3000 photo gives size 3000, left 500 and top 0.
		int top = (photo.getHeight() - size) / 2;
		Bitmap thumb = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		new Canvas(thumb).drawBitmap(cut, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, side, side), new Paint(Paint.FILTER_BITMAP_FLAG));
		// The full-size copy is recycled at once; only the thumbnail is returned.
		cut.recycle();
		return thumb;
	}
}
