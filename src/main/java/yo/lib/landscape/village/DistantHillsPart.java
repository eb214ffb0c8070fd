/*
 * Sets the distant hills far back: one distance serves as both the part's depth and its parallax,
 * and the hills get snow in winter.
 */
package yo.lib.landscape.village;

import yo.lib.stage.landscape.parts.StaticObjectPart;

/**
 * The hills on the horizon, white in winter.
 */
public class DistantHillsPart extends StaticObjectPart {
	public static final float DISTANCE = 3000;

	public DistantHillsPart() {
		super("distantHills_mc", DISTANCE);
		setParallaxDistance(DISTANCE);
		snowInWinter = true;
	}
}
