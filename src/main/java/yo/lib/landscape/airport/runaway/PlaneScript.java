/*
 * Base for plane scripts: it keeps the PlanePart it was built with and reaches the actor through
 * it, so subclasses move getActor() on the TimerScript's ticks.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.actor.Actor2d;
import rs.lib.script.TimerScript;

/**
 * A timer script that flies one plane part.
 */
public class PlaneScript extends TimerScript {
	protected PlanePart myPlane;

	public PlaneScript(PlanePart plane) {
		myPlane = plane;
	}

	public PlanePart getPlane() {
		return myPlane;
	}

	public Actor2d getActor() {
		return myPlane.getActor();
	}
}
