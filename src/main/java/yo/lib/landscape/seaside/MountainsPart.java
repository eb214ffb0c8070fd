/*
 * Static mountains clip, tinted and scrolled at the same DISTANCE, so colour and parallax agree.
 */
package yo.lib.landscape.seaside;

import yo.lib.stage.landscape.parts.StaticObjectPart;

/**
 * The mountains behind the bay, far enough to barely move with parallax.
 */
public class MountainsPart extends StaticObjectPart {
	public static final float DISTANCE = 5000;

	public MountainsPart() {
		super("mountains_mc", DISTANCE);
		setParallaxDistance(DISTANCE);
	}
}
