/*
 * Builds a ColorInterpolator from a fixed table of key-to-color points covering keys -12 to 25,
 * and the table is chosen once at construction.
 */
package yo.lib.stage.model.light;

import rs.lib.D;
import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

public class SunlightColorInterpolator extends ColorInterpolator {

	public static int NIGHT_LIGHT_COLOR = 0x152337;
	
	public SunlightColorInterpolator() {
		super(createInput());
	}

	/**
	 * The two tables differ only at keys -12 and 0. With D.SCREEN_SHOOTING set those keys use
	 * 0x3c5f7d, the same colour as key 1; otherwise they use NIGHT_LIGHT_COLOR. From key 1 upward
	 * both tables are identical.
	 */
	private static InterpolatorPoint[] createInput() {
		if (D.SCREEN_SHOOTING) {
			return new InterpolatorPoint[] {
					new InterpolatorPoint(-12, 0x3c5f7d),
					new InterpolatorPoint(0, 0x3c5f7d),
					new InterpolatorPoint(1, 0x3c5f7d),
					new InterpolatorPoint(2, 0xac7b57),
					new InterpolatorPoint(4, 0xfad9d9),
					new InterpolatorPoint(7, 0xffffff),
					new InterpolatorPoint(25, 0xffffff), 
			};
		}
		else {
			return new InterpolatorPoint[] {
					new InterpolatorPoint(-12, NIGHT_LIGHT_COLOR),
					new InterpolatorPoint(0, NIGHT_LIGHT_COLOR),
					new InterpolatorPoint(1, 0x3c5f7d),
					new InterpolatorPoint(2, 0xac7b57),
					new InterpolatorPoint(4, 0xfad9d9),
					new InterpolatorPoint(7, 0xffffff),
					new InterpolatorPoint(25, 0xffffff), 
			};
		}
	}
}
