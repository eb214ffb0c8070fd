/*
 * Uses the flashing-light tick to light the children of its clip one at a time in index order
 * while it is dark, after tinting each child by distance.
 */
package yo.lib.landscape.airport;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * Runway approach lights: while it is dark one light after another of beacons_mc flashes, running
 * towards the runway, one step every 80 ms of slowed time.
 */
public class Beacons extends FlashingLights {
	public static final float DISTANCE = 200;
	private static final float STEP_MS = 80;

	public Beacons() {
		super("beacons_mc");
	}

	@Override
	protected void updateColors() {
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			setDistanceColorTransform(content.getChildAt(i), DISTANCE, "light");
		}
	}

	@Override
	protected void updateFlash() {
		DisplayObjectContainer content = getContentDob();
		int n = content.children.size();
		// A paused scene shows every light on instead of a frozen run.
		int lit = isPlay() ? (int)(System.currentTimeMillis() / D.slowFactor / STEP_MS % (n + 1)) : -1;
		for (int i = 0; i < n; i++) {
			DisplayObject light = content.getChildAt(i);
			boolean on = myIsDark && (lit == -1 || lit == i);
			// Visibility is written only when it differs from the wanted state.
			if (light.isVisible() != on) light.setVisible(on);
		}
	}
}
