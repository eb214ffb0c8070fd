/*
 * House that exposes its first room as the cafe; HouseLine1's addHouse adds the ground room first,
 * so that room is the ground floor.
 */
package yo.lib.landscape.town.firstLine;

import yo.lib.town.house.House;
import yo.lib.town.house.Room;

/**
 * The third house of the front line, with the cafe on its ground floor, open late.
 */
public class House3Line1 extends House {

	public House3Line1(String name) {
		super(name);
	}

	/**
	 * The ground floor room, the first one added.
	 */
	public Room getCafeRoom() {
		return myRooms.get(0);
	}
}
