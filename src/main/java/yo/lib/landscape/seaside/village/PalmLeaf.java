/*
 * Mutable leaf state, moved on by whatever drives the palm's leaves.
 */
package yo.lib.landscape.seaside.village;

import rs.lib.pixi.DisplayObject;

/**
 * One swaying palm leaf and its phase in radians.
 */
public class PalmLeaf {
	public DisplayObject dob;
	public float phase = 0;

	public PalmLeaf(DisplayObject dob) {
		this.dob = dob;
	}
}
