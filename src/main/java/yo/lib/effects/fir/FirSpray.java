/*
 * Wraps one display object of a fir. It resets the branch's rotation when play stops or on
 * dispose, and tints the branch and its snow children by the light.
 */
package yo.lib.effects.fir;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * A fir branch that sways by the fir's wind; its children named "snow..." are snow on it.
 */
class FirSpray {
	float speed = 1;
	float amplitude = 1;
	float phase = (float) (Math.random() * Math.PI * 2);
	private DisplayObject myDob;
	private boolean myIsSnow;

	FirSpray(Fir fir, DisplayObject dob, boolean isSnow) {
		myDob = dob;
		myIsSnow = isSnow;
	}

	void setPlay(boolean value) {
		if (!value) setRotation(0);
	}

	void dispose() {
		setRotation(0);
	}

	/**
	 * In degrees.
	 */
	void setRotation(float degrees) {
		// Display objects take radians, so the degrees are converted here.
		myDob.setRotation((float) Math.toRadians(degrees));
	}

	void updateLight(float[] trunkCTV, float[] snowCTV, float[] leavesCTV, boolean isNight) {
		CtvUtil.fill(myDob, leavesCTV);
		if (!(myDob instanceof DisplayObjectContainer)) return;
		for (DisplayObject c : ((DisplayObjectContainer) myDob).children) {
			// Only children whose name starts with "snow" are touched, and they are shown and
			// tinted only for a snow spray.
			if (c.name == null || !c.name.startsWith("snow")) continue;
			c.setVisible(myIsSnow);
			if (myIsSnow) CtvUtil.fill(c, snowCTV);
		}
	}
}
