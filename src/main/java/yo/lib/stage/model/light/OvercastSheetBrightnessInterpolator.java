/*
 * Brightness rises from 0.1 at -12 degrees to 1 at 10 degrees; at -1 degrees, midway between the
 * -4 and 2 stops, a linear blend gives 0.4.
 */
package yo.lib.stage.model.light;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

/**
 * Brightness of the overcast sheet, 0 to 1, by sun elevation.
 */
public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {
	public OvercastSheetBrightnessInterpolator() {
		super(new InterpolatorPoint[] {
			new InterpolatorPoint(-12, 0.1f),
			new InterpolatorPoint(-4, 0.2f),
			new InterpolatorPoint(2, 0.6f),
			new InterpolatorPoint(10, 1f),
		});
	}
}
