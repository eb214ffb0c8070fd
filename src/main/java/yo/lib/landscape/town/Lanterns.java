/*
 * Groups four Lantern parts and keeps one wind force they can all read through
 * getLanternWindForce. The force is computed from the town landscape's wind model on attach. It is
 * recomputed on every wind change, after which each Lantern child is told to react. The wind model
 * comes from a cast to TownLandscape, so this part works only under that landscape.
 */
package yo.lib.landscape.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.PhysicsUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.util.DynamicWindModel;

public class Lanterns extends LandscapePart {
	private static final float COUNT = 4;
	private float myLanternWindForce;

	public Lanterns() {
		for (int i = 0; i < COUNT; i++) {
			String name = "lantern" + (i + 1);
			add(new Lantern(225, name));
		}
	}

	protected void doAttach() {
		myLanternWindForce = computeLanternWindForce();
		getWindModel().onChange.add(onWindSpeedChange);
	}

	protected void doDetach() {
		getWindModel().onChange.remove(onWindSpeedChange);
	}

	private float computeLanternWindForce() {
		float speed = getWindModel().getSpeed();
		float limit = 8;
		// Speed is clamped to plus or minus 8 before conversion, so -12 becomes -8 while 5 stays
		// 5.
		if (Math.abs(speed) > limit) {
			if (speed > 0)
				speed = limit;
			else
				speed = -limit;
		}
		return PhysicsUtil.computeWindForce(speed, 3);
	}

	private EventListener onWindSpeedChange = new EventListener() {

		@Override
		public void onEvent(Event arg0) {
			// The force is recomputed before the children are notified, so any lantern reading it
			// in its handler sees the new value.
			myLanternWindForce = computeLanternWindForce();
			int n = myChildren.size();
			for (int i = 0; i < n; i++) {
				LandscapePart p = myChildren.get(i);
				// Only Lantern children are notified; other kinds of child are skipped.
				if (p instanceof Lantern)
					((Lantern) p).onWindSpeedChange();
			}
		}
	};

	private DynamicWindModel getWindModel() {
		return ((TownLandscape) getLandscape()).getWindModel();
	}

	public float getLanternWindForce() {
		return myLanternWindForce;
	}
}
