/*
 * Actor whose screen speed comes from a real speed scaled by its depth.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.actor.Actor2d;
import rs.lib.pixi.DisplayObject;

/**
 * A boat actor; its speed is given in metres per second and shown on screen shrunk by the depth
 * scale of the projector, like the boat itself.
 */
public class Boat extends Actor2d {
	public Boat(DisplayObject dob) {
		super(dob);
	}

	/**
	 * Reads z, so it must be called after setZ().
	 */
	public void setSpeedMps(float speedMps) {
		// 2 m/s at a z scale of 0.5 gives an xSpeed of 1.
		xSpeed = speedMps * getZScale();
	}
}
