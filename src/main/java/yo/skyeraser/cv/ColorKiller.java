/*
 * Grows one region from a seed pixel over the photo's pixel array, using an explicit stack and
 * marking pixels in a parallel out array that is also the result. Each neighbour is compared with
 * the seed's colour, not with the pixel it was reached from, so the region cannot drift gradually.
 */
package yo.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Sky finder of the colour killer: from the picked pixel a flood fill (4-neighbours) takes every
 * connected pixel whose colour is near the picked one in HSV: hue within getHue() degrees (not
 * checked when both colours are nearly grey), saturation within getSaturation() (0..1), value
 * (brightness 0..255) within getValue().
 */
public class ColorKiller {
	private static final float GREY_SATURATION = 0.15f;
	private final int myMaskColor;
	private float myHue = 25;
	private float mySaturation = 0.3f;
	private float myValue = 60;

	public ColorKiller(int maskColor) {
		myMaskColor = maskColor;
	}

	/** The area connected to (x, y) in the mask colour, transparent elsewhere; photo size. */
	public Bitmap kill(Bitmap photo, int x, int y) {
		int w = photo.getWidth();
		int h = photo.getHeight();
		int[] pixels = new int[w * h];
		photo.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		float[] seed = new float[3];
		// x and y must lie inside the photo.
		Color.colorToHSV(pixels[y * w + x], seed);
		float[] hsv = new float[3];
		// Each pixel is marked before it is pushed and is never pushed twice, so w*h slots always
		// suffice.
		int[] stack = new int[w * h];
		int top = 0;
		stack[top++] = y * w + x;
		// maskColor must be non-zero, because a zero mark reads as untaken at the check below.
		out[y * w + x] = myMaskColor;
		while (top > 0) {
			int p = stack[--top];
			int px = p % w;
			int py = p / w;
			for (int i = 0; i < 4; i++) {
				int nx = px + (i == 0 ? -1 : i == 1 ? 1 : 0);
				int ny = py + (i == 2 ? -1 : i == 3 ? 1 : 0);
				if (nx < 0 || ny < 0 || nx >= w || ny >= h)
					continue;
				int n = ny * w + nx;
				if (out[n] != 0)
					continue;
				Color.colorToHSV(pixels[n], hsv);
				if (isNear(seed, hsv)) {
					out[n] = myMaskColor;
					stack[top++] = n;
				}
			}
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(out, 0, w, 0, 0, w, h);
		return result;
	}

	private boolean isNear(float[] a, float[] b) {
		float dh = Math.abs(a[0] - b[0]);
		// Hue wraps around: 350 and 10 degrees are 20 apart, not 340.
		dh = Math.min(dh, 360 - dh);
		boolean grey = a[1] < GREY_SATURATION && b[1] < GREY_SATURATION;
		return (grey || dh <= myHue)
				&& Math.abs(a[1] - b[1]) <= mySaturation
				&& Math.abs(a[2] - b[2]) * 255 <= myValue;
	}

	public float getHue() {
		return myHue;
	}

	public void setHue(float hue) {
		myHue = hue;
	}

	public float getSaturation() {
		return mySaturation;
	}

	public void setSaturation(float saturation) {
		mySaturation = saturation;
	}

	public float getValue() {
		return myValue;
	}

	public void setValue(float value) {
		myValue = value;
	}
}
