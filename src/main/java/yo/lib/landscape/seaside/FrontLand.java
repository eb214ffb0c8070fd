/*
 * Static near shore clip, tinted and scrolled at the same DISTANCE, so colour and parallax agree.
 */
package yo.lib.landscape.seaside;

import yo.lib.stage.landscape.parts.StaticObjectPart;

/**
 * The shore in front of the viewer.
 */
public class FrontLand extends StaticObjectPart {
	public static final float DISTANCE = 200;

	public FrontLand() {
		super("frontLand_mc", DISTANCE);
		setParallaxDistance(DISTANCE);
	}
}
