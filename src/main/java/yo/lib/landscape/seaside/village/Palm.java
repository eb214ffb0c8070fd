/*
 * Pairs a VerticalStick that bends the whole tree with a PalmMotion for the leaves. The owner
 * drives both through the getters and must call dispose to release them.
 */
package yo.lib.landscape.seaside.village;

import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObjectContainer;

/**
 * A palm: the whole tree bends as a stick under the wind force, and its "leaf" children flutter.
 */
public class Palm {
	private VerticalStick myStick;
	private PalmMotion myMotion;

	public Palm(DisplayObjectContainer dob) {
		myStick = new VerticalStick(dob);
		myStick.setName(dob.name);
		// Tension 15 and an 8 degree limit make the trunk stiffer than a lantern.
		myStick.setTensionK(15);
		myStick.maxAngle = 8;
		myMotion = new PalmMotion(dob);
	}

	public void dispose() {
		myStick.dispose();
		myMotion.dispose();
	}

	public VerticalStick getStick() {
		return myStick;
	}

	public PalmMotion getMotion() {
		return myMotion;
	}
}
