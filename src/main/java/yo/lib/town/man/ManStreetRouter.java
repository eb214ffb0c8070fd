/*
 * Builds a walking route as a list of located points. buildRoute fills in missing coordinates of
 * start and finish, adds a point just outside an entrance start, one point for each road of the
 * path from findPath, a point in front of an entrance finish, and the finish itself. findPath is a
 * breadth-first search that alternates between avenues and streets through their intersections and
 * skips car streets.
 */
package yo.lib.town.man;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import rs.lib.D;

import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/**
 * Plans a walk over footways (streets that are not car streets, and avenues) through their
 * intersections, with the fewest road changes. Every point of the route has its x and z.
 */
public class ManStreetRouter {
	private StreetLife myHost;

	public ManStreetRouter(StreetLife host) {
		myHost = host;
	}

	/**
	 * The route starts with start. Leaving an entrance adds the footway point right outside it,
	 * reaching one adds the point in front of it.
	 */
	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		route.add(start);
		// Both ends are completed in place, so the caller's locations get their x, z and direction
		// filled in.
		completeLocation(start);
		completeLocation(finish);
		Road road = start.road;
		float z = start.z;
		if (start instanceof EntranceLocation) {
			StreetLocation out = new StreetLocation();
			out.road = road;
			out.x = start.x;
			// A cafe chair is left at the road's z1, any other entrance at a random street z.
			out.z = start instanceof CafeChairLocation ? road.z1 : ((Street)road).randomiseZ();
			route.add(out);
			z = out.z;
		}
		ArrayList<Road> path = findPath(road, finish.road);
		// With no path the error is logged and the route carries on with no road points in
		// between.
		if (path == null) {
			D.severe("ManStreetRouter.buildRoute(), no path from " + road + " to " + finish.road);
			path = new ArrayList<Road>();
		}
		for (int i = 0; i < path.size(); i++) {
			Road next = path.get(i);
			StreetLocation p = new StreetLocation();
			p.road = next;
			if (next instanceof Avenue) {
				// On an avenue the point keeps the current z and faces 3.
				p.z = z;
				p.direction = 3;
				p.x = ((Avenue)next).getXForZ(z, 3);
			} else {
				Street street = (Street)next;
				// The finish z is used only on the finish road, and only when it is set and the
				// finish is not an entrance.
				p.z = next == finish.road && !Float.isNaN(finish.z) && !(finish instanceof EntranceLocation) ? finish.z : street.randomiseZ();
				// The road before a street is an avenue, since findPath steps from avenues only to
				// streets; x is where that avenue meets the new z, facing 3 when z grows, as from
				// 10 to 14, otherwise 4.
				p.x = ((Avenue)road).getXForZ(p.z, p.z > z ? 3 : 4);
				z = p.z;
			}
			route.add(p);
			road = next;
		}
		if (finish instanceof EntranceLocation) {
			StreetLocation front = new StreetLocation();
			front.road = finish.road;
			front.x = finish.x;
			// The front point keeps the z reached on the last road, at the entrance x.
			front.z = z;
			route.add(front);
		}
		route.add(finish);
		return route;
	}

	private void completeLocation(StreetLocation l) {
		// Entrances are kept as given.
		if (l instanceof EntranceLocation) return;
		if (l.road instanceof Avenue) {
			Avenue avenue = (Avenue)l.road;
			if (Float.isNaN(l.z)) l.z = avenue.z2 + (float)Math.random() * (avenue.z1 - avenue.z2);
			if (l.direction != 3 && l.direction != 4) l.direction = Math.random() < 0.5 ? 3 : 4;
			if (Float.isNaN(l.x)) l.x = avenue.getXForZ(l.z, l.direction);
		} else {
			Street street = (Street)l.road;
			if (Float.isNaN(l.z)) l.z = street.randomiseZ();
			if (Float.isNaN(l.x)) l.x = l.anchor == 1 ? street.x1 : l.anchor == 2 ? street.x2 : street.randomiseX();
		}
	}

	/**
	 * Roads after from, up to and including to; empty when they are the same road, null when
	 * there is no way.
	 */
	private ArrayList<Road> findPath(Road from, Road to) {
		HashMap<Road, Road> cameFrom = new HashMap<Road, Road>();
		LinkedList<Road> queue = new LinkedList<Road>();
		// from marks itself as visited, and the backward walk stops at it.
		cameFrom.put(from, from);
		queue.add(from);
		while (!queue.isEmpty()) {
			Road road = queue.removeFirst();
			if (road == to) {
				ArrayList<Road> path = new ArrayList<Road>();
				// Follows cameFrom back from to and prepends, so a walk from street A through
				// avenue V to street B returns [V, B].
				for (Road r = to; r != from; r = cameFrom.get(r)) path.add(0, r);
				return path;
			}
			for (int i = 0; i < road.intersections.size(); i++) {
				Intersection intersection = road.intersections.get(i);
				// From an avenue the next road is the intersection's street, from a street its
				// avenue.
				Road next = road instanceof Avenue ? intersection.street : intersection.avenue;
				// Roads already reached are skipped, so each is visited once and the first path
				// found has the fewest road changes.
				if (next instanceof CarStreet || cameFrom.containsKey(next)) continue;
				cameFrom.put(next, road);
				queue.add(next);
			}
		}
		return null;
	}
}
