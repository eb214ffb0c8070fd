/*
 * Static far shore clip "backLand_mc", tinted for DISTANCE; unlike FrontLand it sets no parallax
 * distance.
 */
package yo.lib.landscape.seaside;

import yo.lib.stage.landscape.parts.StaticObjectPart;

/**
 * The far shore across the bay.
 */
public class BackLand extends StaticObjectPart {
	public static final float DISTANCE = 1500;

	public BackLand() {
		super("backLand_mc", DISTANCE);
	}
}
