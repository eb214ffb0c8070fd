/*
 * Base of streets and avenues. It holds the bounds, intersections and points of interest, plus a
 * list of the actors on the road kept in step with two signals. add and remove dispatch only when
 * the list really changes.
 */
package yo.lib.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.actor.Actor2d;
import rs.lib.actor.Actor2dEvent;
import rs.lib.event.Signal;

/**
 * A walkable or drivable strip of the street map, spanning x1..x2 and z1..z2, that keeps the
 * actors currently on it.
 */
public class Road {
	public String id;
	public float x1;
	public float x2;
	public float z1;
	public float z2;
	public ArrayList<Intersection> intersections = new ArrayList<Intersection>();
	public List<StreetLocation> pois;
	public Signal onActorAdded = new Signal();
	public Signal onActorRemoved = new Signal();
	protected StreetLife myStreetLife;
	private ArrayList<Actor2d> myActors = new ArrayList<Actor2d>();

	public void init(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public void add(Actor2d actor) {
		// Duplicates are ignored, so onActorAdded fires once per actor until it is removed.
		if (myActors.indexOf(actor) != -1) return;
		myActors.add(actor);
		onActorAdded.dispatch(new Actor2dEvent("added", actor));
	}

	public void remove(Actor2d actor) {
		// Removing an actor that is not on the road does nothing and dispatches nothing.
		if (!myActors.remove(actor)) return;
		onActorRemoved.dispatch(new Actor2dEvent("removed", actor));
	}

	/**
	 * Returns the live list, not a copy; changing it directly skips both signals.
	 */
	public ArrayList<Actor2d> getActors() {
		return myActors;
	}

	@Override
	public String toString() {
		return "Road, id=" + id;
	}
}
