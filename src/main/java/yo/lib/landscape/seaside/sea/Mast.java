/*
 * Mutable sway state per mast; only the clip is set here, and the rest is filled in by its user.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.pixi.DisplayObject;

/**
 * Sway state of one mast: its clip, rest y, phase, phase step per tick and amplitude in degrees.
 */
public class Mast {
	public DisplayObject dob;
	/**
	 * Rest y, kept apart from the clip's current position.
	 */
	public float y;
	public float anglePhase;
	public float angleDelta;
	public float angleAmp;

	public Mast(DisplayObject dob) {
		this.dob = dob;
	}
}
