/*
 * Five colour stops from -12 to 8 degrees of sun elevation, blended by ColorInterpolator; for
 * example, 1.5 degrees lies midway between the 0 and 3 stops.
 */
package yo.lib.stage.model.light;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

/**
 * Light on the clouds of a sky that is not overcast, by sun elevation.
 */
public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
	public CloudLightForCleanSkyInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(-12, 0x1c2a3c),
			new InterpolatorPoint(-4, 0x3b4a66),
			new InterpolatorPoint(0, 0xb3787a),
			new InterpolatorPoint(3, 0xf0b58c),
			new InterpolatorPoint(8, 0xffffff),
		});
	}
}
