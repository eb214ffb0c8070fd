/*
 * Colors are unpacked into three 0..255 channels, worked on as floats, and packed by rgb, which
 * rounds and clamps each channel. Bits above the low 24 are ignored on input and are zero on
 * output, except in buildColor24.
 */
package rs.lib.color;

/**
 * Operations on rgb colors (0xRRGGBB); channel arithmetic is done per channel and rounded.
 */
public class ColorUtil {

	/**
	 * Moves c1 toward c2 by k: 0 gives c1, 1 gives c2.
	 */
	public static int tintColor(int c1, int c2, float k) {
		int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
		int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
		// A k outside 0..1 extrapolates, with the channels clamped. tintColor(0x000000, 0xFFFFFF,
		// 0.25) gives 64 per channel, which is 0x404040.
		return rgb(r1 + (r2 - r1) * k, g1 + (g2 - g1) * k, b1 + (b2 - b1) * k);
	}

	/**
	 * Channel product, as a light of color c2 falling on a surface of color c1.
	 */
	public static int multiply(int c1, int c2) {
		// 0x808080 multiplied by 0xFF0000 gives 0x800000, since each channel is scaled by the
		// other color's share of 255.
		return rgb(((c1 >> 16) & 0xFF) * ((c2 >> 16) & 0xFF) / 255f,
				((c1 >> 8) & 0xFF) * ((c2 >> 8) & 0xFF) / 255f,
				(c1 & 0xFF) * (c2 & 0xFF) / 255f);
	}

	/**
	 * Perceived brightness in 0..1 (ITU-R BT.601 weights).
	 */
	public static float getHumanLuminance(int color) {
		// White gives 1 because the weights sum to 1, and black gives 0.
		return (0.299f * ((color >> 16) & 0xFF) + 0.587f * ((color >> 8) & 0xFF) + 0.114f * (color & 0xFF)) / 255f;
	}

	/**
	 * Scales every channel by brightness, clamped to 0..255.
	 */
	public static int applyColorBrightness(int color, float brightness) {
		// Brightness 1.5 turns 0x80 into 192, while 0xC0 would reach 288 and saturates at 255.
		return rgb(((color >> 16) & 0xFF) * brightness, ((color >> 8) & 0xFF) * brightness, (color & 0xFF) * brightness);
	}

	/**
	 * Packs an rgb color and an alpha in 0..1 into 0xAARRGGBB.
	 */
	public static int buildColor24(int color, float alpha) {
		// Alpha 0.5 on 0x123456 gives 128 and the result 0x80123456; alpha outside 0..1 is clamped
		// first.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		return (a << 24) | (color & 0xFFFFFF);
	}

	/**
	 * Covers color with a 0xAARRGGBB cover, as a layer of that alpha drawn over it.
	 */
	public static int applyCover(int color, int cover) {
		// The unsigned shift stops alpha 0x80 and above from sign-extending. Cover 0x80FF0000 over
		// black gives an alpha of about 0.5 and the result 0x800000.
		return applyAlphaCover(color, ((cover >>> 24) & 0xFF) / 255f, cover & 0xFFFFFF);
	}

	/**
	 * Covers color with coverColor at the given alpha: 0 keeps color, 1 gives coverColor.
	 */
	public static int applyAlphaCover(int color, float alpha, int coverColor) {
		return tintColor(color, coverColor, alpha);
	}

	/**
	 * @return a random element of the palette
	 */
	public static int randomise(int[] palette) {
		// An empty palette throws ArrayIndexOutOfBoundsException.
		return palette[(int) (Math.random() * palette.length)];
	}

	private static int rgb(float r, float g, float b) {
		return (channel(r) << 16) | (channel(g) << 8) | channel(b);
	}

	private static int channel(float v) {
		// Rounds before clamping: 255.4 gives 255 and -3 gives 0.
		int c = Math.round(v);
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}
}
