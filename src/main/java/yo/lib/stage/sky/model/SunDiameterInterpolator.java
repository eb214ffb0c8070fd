/*
 * The disc is 1.4 times the default diameter at elevation 0 and the default size at 15; at 7.5 a
 * linear blend gives about 1.2 times.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

/**
 * Sun disc diameter on the sky by its screen elevation: larger near the horizon.
 */
public class SunDiameterInterpolator extends FloatInterpolator {
	public static final SunDiameterInterpolator instance = new SunDiameterInterpolator();

	public SunDiameterInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(0, SkyModel.DEFAULT_SUN_DIAMETER * 1.4f),
			new InterpolatorPoint(15, SkyModel.DEFAULT_SUN_DIAMETER),
		});
	}
}
