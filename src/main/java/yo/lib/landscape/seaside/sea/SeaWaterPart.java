/*
 * Water part set up only by distances: it is tinted from 200 to 3000 and reflects at Sea.DISTANCE.
 */
package yo.lib.landscape.seaside.sea;

import yo.lib.stage.landscape.parts.ClassicWaterPart;

/**
 * The water of the bay, spread from the nearest boat lane out to the far shore; it reflects what
 * stands at the sea's distance.
 */
public class SeaWaterPart extends ClassicWaterPart {
	private static final float FRONT_DISTANCE = 200;
	private static final float BACK_DISTANCE = 3000;

	public SeaWaterPart() {
		setDistanceRange(FRONT_DISTANCE, BACK_DISTANCE);
		setReflectionDistance(Sea.DISTANCE);
	}
}
