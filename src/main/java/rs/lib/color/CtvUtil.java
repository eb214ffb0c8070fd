/*
 * Builds and combines 8-float color transform vectors and hands them to display objects. Each
 * setter overwrites every slot it uses in the caller's array, so one array can be reused.
 * concatTransforms merges two transforms into one vector.
 */
package rs.lib.color;

import rs.lib.pixi.DisplayObject;

/**
 * A color transform vector (ctv) is float[8]: red, green, blue, alpha multipliers, then red,
 * green, blue, alpha offsets in 0..1. A channel c becomes c * multiplier + offset.
 */
public class CtvUtil {

	public static float[] createVector() {
		float[] v = new float[8];
		identity(v);
		return v;
	}

	public static void identity(float[] v) {
		v[0] = v[1] = v[2] = v[3] = 1;
		v[4] = v[5] = v[6] = v[7] = 0;
	}

	public static void copy(float[] src, float[] dst) {
		System.arraycopy(src, 0, dst, 0, 8);
	}

	/**
	 * Light of the given rgb color: the channels are multiplied by it.
	 */
	public static void colorLightTransform(float[] v, int color) {
		// Each channel byte is scaled to 0..1. For example, 0xFF8000 gives the multipliers 1,
		// 128/255 ≈ 0.502 and 0.
		v[0] = ((color >> 16) & 0xFF) / 255f;
		v[1] = ((color >> 8) & 0xFF) / 255f;
		v[2] = (color & 0xFF) / 255f;
		v[3] = 1;
		v[4] = v[5] = v[6] = v[7] = 0;
	}

	/**
	 * Tint: every pixel takes the given rgb color and keeps its alpha.
	 */
	public static void colorTransform(float[] v, int color) {
		// Zero multipliers drop the source rgb, so the output rgb is the offsets alone.
		v[0] = v[1] = v[2] = 0;
		v[3] = 1;
		v[4] = ((color >> 16) & 0xFF) / 255f;
		v[5] = ((color >> 8) & 0xFF) / 255f;
		v[6] = (color & 0xFF) / 255f;
		v[7] = 0;
	}

	/**
	 * Identity with the alpha multiplier set to alpha.
	 */
	public static void alphaTransform(float[] v, float alpha) {
		identity(v);
		v[3] = alpha;
	}

	public static void alphaMultiply(float[] v, float alpha) {
		// Scaling both the alpha multiplier and the alpha offset multiplies the final alpha by
		// alpha: (c*m+o)*alpha.
		v[3] *= alpha;
		v[7] *= alpha;
	}

	/**
	 * Light of rgb color light, then a cover 0xAARRGGBB drawn over with its alpha (0 means none).
	 */
	public static void fillVectorWithLightAndCover(float[] v, int light, int cover) {
		// For white light and cover 0x80FF0000, a ≈ 0.502. Red becomes c*0.498+0.502, and green
		// and blue become c*0.498. The loop shifts by 16, 8 and 0 for r, g and b.
		float a = ((cover >>> 24) & 0xFF) / 255f;
		colorLightTransform(v, light);
		for (int i = 0; i < 3; i++) {
			v[i] *= 1 - a;
			v[4 + i] = ((cover >> (16 - 8 * i)) & 0xFF) / 255f * a;
		}
	}

	/**
	 * a becomes a followed by b.
	 */
	public static void concatTransforms(float[] a, float[] b) {
		concatTransforms(a, b, a);
	}

	/**
	 * out = a followed by b; out may be a or b.
	 */
	public static void concatTransforms(float[] a, float[] b, float[] out) {
		// (c*am+ao)*bm+bo has the multiplier am*bm and the offset ao*bm+bo. Each step reads and
		// writes only slots i and 4+i, and it reads them before writing, so out may alias a or b.
		for (int i = 0; i < 4; i++) {
			float m = a[i] * b[i];
			float o = a[4 + i] * b[i] + b[4 + i];
			out[i] = m;
			out[4 + i] = o;
		}
	}

	/**
	 * Gives the object (and so its subtree) a copy of the vector.
	 */
	public static void fill(DisplayObject dob, float[] v) {
		dob.setColorTransform(v);
	}
}
