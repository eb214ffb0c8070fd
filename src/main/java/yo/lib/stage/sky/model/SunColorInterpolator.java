/*
 * Four colour stops for the sun disc, from -2 to 20 degrees of screen elevation, with one shared
 * instance; ColorInterpolator blends between neighbouring stops.
 */
package yo.lib.stage.sky.model;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

/**
 * Sun disc colour by its screen elevation.
 */
public class SunColorInterpolator extends ColorInterpolator {
	public static final SunColorInterpolator instance = new SunColorInterpolator();

	public SunColorInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(-2, 0xff5a1e),
			new InterpolatorPoint(3, 0xffa040),
			new InterpolatorPoint(10, 0xfff0c8),
			new InterpolatorPoint(20, 0xffffff),
		});
	}
}
