/*
 * Checks the color helpers against hand-computed values: RGB to HSL and back, channel blends, a
 * three-point color interpolator, and the chaining of a tint transform with a light transform.
 */
package rs.lib.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.InterpolatorPoint;

public class ColorTest {

	@Test
	public void hslConversionRoundTripsAndClamps() {
		// Pure red has hue 0, full saturation and lightness 0.5. The HslColor passed in is filled
		// and returned, so the same object is reused for the later conversions.
		HslColor hsl = ColorModelConverter.colorToHsl(0xff0000, new HslColor());
		assertEquals(0, hsl.getH(), 1e-6);
		assertEquals(1, hsl.getS(), 1e-6);
		assertEquals(0.5f, hsl.getL(), 1e-6);
		ColorModelConverter.colorToHsl(0x3c5f7d, hsl);
		assertEquals(208 / 360f, hsl.getH(), 0.005);
		for (int c : new int[] {0x000000, 0xffffff, 0x3c5f7d, 0xfad9d9, 0x12ab34, 0x808080, 0x0000ff}) {
			assertEquals(c, ColorModelConverter.hslToColor(ColorModelConverter.colorToHsl(c, hsl)));
		}
		// A lightness of 1.3 is out of range, yet it still converts to white rather than to an
		// overflowed channel.
		hsl.setL(1.3f);
		assertEquals(0xffffff, ColorModelConverter.hslToColor(hsl));
	}

	@Test
	public void blendingRules() {
		assertEquals(0x808080, ColorUtil.tintColor(0x000000, 0xffffff, 0.5f));
		// Multiply scales each channel by the other channel over 255: 0xff by 0x80 stays 0x80, and
		// 0x80 by 0x80 gives 0x40.
		assertEquals(0x804000, ColorUtil.multiply(0xff8000, 0x808080));
		assertEquals(0x80ffffff, ColorUtil.buildColor24(0xffffff, 0.5f));
		assertEquals(0x808080, ColorUtil.applyCover(0x000000, 0x80ffffff));
		// 0x80 times 3 is past 0xff, so each channel clamps to 0xff.
		assertEquals(0xffffff, ColorUtil.applyColorBrightness(0x808080, 3));
		assertEquals(1, ColorUtil.getHumanLuminance(0xffffff), 1e-6);

		ColorInterpolator ci = new ColorInterpolator(new InterpolatorPoint[] {
				new InterpolatorPoint(0, 0x000000), new InterpolatorPoint(10, 0xff0000), new InterpolatorPoint(20, 0xffffff)});
		// Below the first point and past the last, the end colors hold. Point 5 is halfway from
		// black to red, giving 0x80 red; point 15 is halfway from red to white, giving 0xff8080.
		assertEquals(0x000000, ci.get(-5));
		assertEquals(0x800000, ci.get(5));
		assertEquals(0xff8080, ci.get(15));
		assertEquals(0xffffff, ci.get(25));

		// an amber tint, then a half light: offsets are dimmed too
		float[] v = CtvUtil.createVector();
		float[] light = CtvUtil.createVector();
		CtvUtil.colorTransform(v, 0xff8000);
		CtvUtil.colorLightTransform(light, 0x808080);
		CtvUtil.concatTransforms(v, light);
		float h = 128 / 255f;
		// Entries four and five are the amber's 1 and 128/255, each scaled by h. The first four
		// entries read 0, 0, 0, 1.
		assertArrayEquals(new float[] {0, 0, 0, 1, h, h * 128 / 255f, 0, 0}, v, 1e-3f);
	}
}
