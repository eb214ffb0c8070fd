/*
 * The diameter falls from 30 at elevation 0 to 22 at 15; a single shared instance is kept, and
 * midway, at 7.5, a linear blend gives 26.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

/**
 * Moon disc diameter on the sky by its screen elevation: larger near the horizon.
 */
public class MoonDiameterInterpolator extends FloatInterpolator {
	public static final MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

	public MoonDiameterInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(0, 30),
			new InterpolatorPoint(15, 22),
		});
	}
}
