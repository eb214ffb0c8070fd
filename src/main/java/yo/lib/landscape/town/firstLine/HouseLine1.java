/*
 * Builds six houses in the constructor, each with the same two rooms, and places them in doInit
 * once the vector scale is known: every house gets DISTANCE and a door enter point taken from
 * DOOR_X and DOOR_Y by index. Only house2 gets a balcony.
 */
package yo.lib.landscape.town.firstLine;

import rs.lib.pixi.Point;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.town.house.Door;
import yo.lib.town.house.House;
import yo.lib.town.house.Room;
import yo.lib.town.house.window.ClassicWindowBox;
import yo.lib.town.house.window.Window;

/**
 * The front line of houses along the near footway: six houses with street doors (the third is
 * the cafe house) and a balcony.
 */
public class HouseLine1 extends LandscapePart {
	public static final float DISTANCE = 225;
	/**
	 * Door x of each house in vector units; every door stands at y 1150.
	 */
	private static final float[] DOOR_X = {120, 240, 420, 600, 780, 960};
	private static final float DOOR_Y = 1150;
	public House house1;
	public House house2;
	public House3Line1 cafeHouse;
	public House house4;
	public House house5;
	public House house6;

	public HouseLine1() {
		super("firstLine");
		house1 = addHouse(new House("house1"));
		house2 = addHouse(new House("house2"));
		cafeHouse = addHouse(new House3Line1("house3"));
		house4 = addHouse(new House("house4"));
		house5 = addHouse(new House("house5"));
		house6 = addHouse(new House("house6"));
		house2.add(new Balcony());
	}

	/**
	 * Ground floor: the door and a shop window; first floor: a window with life behind it.
	 */
	private <T extends House> T addHouse(T house) {
		// Added first, so it is room 0, which House3Line1 returns as the cafe.
		Room ground = house.addRoom(new Room(house));
		house.door = ground.add(new Door(ground));
		house.door.enterRadius = 5;
		house.door.openSoundName = "door_open-01";
		house.door.closeSoundName = "door_close-01";
		ground.add(new Window(ground, "window1"));
		Room upper = house.addRoom(new Room(house));
		// Visited style 0.7 over 10 minutes, given in milliseconds.
		upper.light.setVisitedStyle(0.7f, 10 * 60 * 1000);
		Window window = upper.add(new Window(upper, "window2"));
		// No reference to the box is kept.
		new ClassicWindowBox(window);
		add(house);
		return house;
	}

	@Override
	protected void doInit() {
		setDistance(DISTANCE);
		float s = getVectorScale();
		// The order must match DOOR_X; with vector scale 0.5, house3's door point is 210, 575.
		House[] houses = {house1, house2, cafeHouse, house4, house5, house6};
		for (int i = 0; i < houses.length; i++) {
			houses[i].setDistance(DISTANCE);
			houses[i].door.enterScreenPoint = new Point(DOOR_X[i] * s, DOOR_Y * s);
		}
	}
}
