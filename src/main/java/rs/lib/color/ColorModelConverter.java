/*
 * Stateless converters whose HSL components are all in 0..1, with hue as a fraction of a turn
 * rather than degrees. Alpha bits of the input color are ignored.
 */
package rs.lib.color;

/**
 * Converts between rgb colors (0xRRGGBB) and HSL.
 */
public class ColorModelConverter {

	public static HslColor colorToHsl(int color, HslColor out) {
		// The given out object is filled and returned so callers can reuse one instance; null
		// makes a new one.
		if (out == null) out = new HslColor();
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float h = 0;
		float s = 0;
		float d = max - min;
		// Grays, where max equals min, keep hue and saturation at 0.
		if (d != 0) {
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			// The hue is found in sixths by which channel is largest: red 0xFF0000 gives 0 and
			// green 0x00FF00 gives 2/6 = 1/3. The +6 keeps reds that lean toward blue positive.
			if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
			h /= 6;
		}
		out.setH(h);
		out.setS(s);
		out.setL(l);
		return out;
	}

	/**
	 * Saturation and lightness are clamped to 0..1 and the hue wraps around.
	 */
	public static int hslToColor(HslColor hsl) {
		// Keeps only the fractional part, so 1.25 and -0.75 both give 0.25.
		float h = hsl.getH() - (float) Math.floor(hsl.getH());
		float s = clamp(hsl.getS());
		float l = clamp(hsl.getL());
		float r, g, b;
		if (s == 0) {
			r = g = b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToRgb(p, q, h + 1f / 3);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1f / 3);
		}
		// Each channel is in 0..1, so rounding gives 0..255 and nothing spills into a neighbouring
		// byte.
		return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static float hueToRgb(float p, float q, float t) {
		// After the wrap in hslToColor, h plus or minus 1/3 lies in -1/3..4/3, so a single step of
		// 1 brings t into 0..1.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1f / 6) return p + (q - p) * 6 * t;
		if (t < 1f / 2) return q;
		if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}

	private static float clamp(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
