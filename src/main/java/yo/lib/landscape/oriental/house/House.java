/*
 * Represents the house scene part, which owns one Lantern child and a lantern wind force derived
 * from the landscape's wind model. The landscape must be an OrientalLandscape, or the casts throw.
 * Attaching computes the force and subscribes to wind changes. On each change the force is
 * recomputed before every Lantern child is notified, so lanterns reading getLanternWindForce see
 * the new value. Detaching unsubscribes.
 */
package yo.lib.landscape.oriental.house;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.PhysicsUtil;

import yo.lib.landscape.oriental.OrientalLandscape;
import yo.lib.stage.landscape.LandscapePart;

public class House extends LandscapePart {
	private static final int PHONE_LANTERN_COUNT = 1;
	public static final float DISTANCE = 400;

	public House () {
		super("house_mc");

		for (int i = 0; i < PHONE_LANTERN_COUNT; i++) {
			// Names are numbered from 1, for example "lantern1_mc".
			add(new Lantern("lantern" + (i + 1) + "_mc"));
		}
	}

	@Override
	protected void doStart () {

	}

	@Override
	protected void doAttach() {
		updateLanternWindForce();
		((OrientalLandscape)myLandscape).getWindModel().onChange.add(onWindSpeedChange);
	}

	@Override
	protected void doDetach() {
		((OrientalLandscape)myLandscape).getWindModel().onChange.remove(onWindSpeedChange);
	}

	private EventListener onWindSpeedChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateLanternWindForce();
			for (int i = 0; i < myChildren.size(); i++) {
				LandscapePart child = myChildren.get(i);
				if (child instanceof Lantern) {
					((Lantern)child).onWindSpeedChange();
				}
			}
		}
	};
	private float myLanternWindForce;

	public float getLanternWindForce() {
		return myLanternWindForce;
	}

	private void updateLanternWindForce () {
		myLanternWindForce = computeLanternWindForce();
	}

	private float computeLanternWindForce () {
		float windSpeed = ((OrientalLandscape)myLandscape).getWindModel().getSpeed();
		float maxWindSpeed = 8;
		// The speed is clamped to ±8 while keeping its sign, so 12 becomes 8 and -10 becomes -8.
		if (Math.abs(windSpeed) > maxWindSpeed) {
			windSpeed = windSpeed > 0 ? maxWindSpeed : -maxWindSpeed;
		}
		return PhysicsUtil.computeWindForce(windSpeed, 3);
	}
}
