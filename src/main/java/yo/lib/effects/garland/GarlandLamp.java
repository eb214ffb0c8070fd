/*
 * Sets one bulb's alpha on each tick from the time, period, phase and alpha settings shared by its
 * Garland.
 */
package yo.lib.effects.garland;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * One garland bulb in its colour, blinking with the garland's time: off for offPhase of each
 * period; its "glow" child, if any, takes the glow alpha.
 */
class GarlandLamp {
	private Garland myGarland;
	private DisplayObjectContainer myDob;
	/**
	 * A random per-lamp offset keeps the bulbs from blinking together.
	 */
	private float myPhaseShift = (float) Math.random();

	GarlandLamp(Garland garland, DisplayObjectContainer dob, int color) {
		myGarland = garland;
		myDob = dob;
		dob.setColorLight(color);
	}

	void setScale(float scale) {
		myDob.setScaleX(scale);
		myDob.setScaleY(scale);
	}

	void tick() {
		// Example: time 250, period 1000 and shift 0.5 give t 0.75; with offPhase 0.5 the bulb is
		// on. At time 0 it is always lit.
		float t = (myGarland.time / myGarland.period + myPhaseShift) % 1;
		boolean on = myGarland.time == 0 || t >= myGarland.offPhase;
		// An off bulb is dimmed to a fifth of the top alpha, not hidden.
		myDob.setAlpha(on ? myGarland.maxBulbAlpha : 0.2f * myGarland.maxBulbAlpha);
		DisplayObject glow = myDob.getChildByName("glow");
		if (glow != null) glow.setAlpha(on ? myGarland.glowAlpha : 0);
	}
}
