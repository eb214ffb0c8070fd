/*
 * Builds a colour interpolator from four fixed wind-speed points between 0 and 20 m/s. The
 * ColorInterpolator base class maps a wind speed onto these points.
 */
package yo.lib.effects.water;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

/**
 * Sea colour by wind speed (m/s): calm blue to rough grey-green.
 */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
	public WindToWaterColorInterpolatorForSea() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(0, 0x2f6d9a),
			new InterpolatorPoint(5, 0x3a7391),
			new InterpolatorPoint(12, 0x4d7a7e),
			new InterpolatorPoint(20, 0x5e7f78),
		});
	}
}
