/*
 * The -5 and 0 stops share the night light colour, so the colour changes only once the moon rises
 * above 0 degrees, toward the 10 and 40 stops.
 */
package yo.lib.stage.model.light;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

/**
 * Moon light colour by moon elevation.
 */
public class MoonLightInterpolator extends ColorInterpolator {
	public MoonLightInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(-5, SunlightColorInterpolator.NIGHT_LIGHT_COLOR),
			new InterpolatorPoint(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR),
			new InterpolatorPoint(10, 0x2a3f5c),
			new InterpolatorPoint(40, 0x34506f),
		});
	}
}
