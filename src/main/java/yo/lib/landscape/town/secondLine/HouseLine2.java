/*
 * Builds a back landscape line of three houses, each with three rooms and a window in each room,
 * and on attach drives the town hall found in the part's content. doInit pushes the same distance
 * to the part and to every child. doAttach tints the hall body for that distance and creates the
 * clock. doDetach disposes the clock and sets it to null, which is why doPlay checks for null.
 * Stage model changes re-tint the body only when the delta marks all or light.
 */
package yo.lib.landscape.town.secondLine;

import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.landscape.town.townHall.Clock;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.house.House;
import yo.lib.town.house.Room;
import yo.lib.town.house.window.Window;

/**
 * The back line: houses whose windows light by time, and the town hall with its clock.
 */
public class HouseLine2 extends LandscapePart {
	public static final float DISTANCE = 400;
	private static final int HOUSE_COUNT = 3;
	private static final int WINDOW_COUNT = 3;
	private Clock myClock;

	public HouseLine2(String name) {
		super(name);
		for (int i = 0; i < HOUSE_COUNT; i++) {
			House house = new House("house" + (i + 1));
			for (int j = 0; j < WINDOW_COUNT; j++) {
				Room room = house.addRoom(new Room(house));
				// 15 * 60 * 1000 ms is fifteen minutes.
				room.light.setVisitedStyle(0.8f, 15 * 60 * 1000);
				// Math.random() is in [0, 1), so sleep falls in [22, 24) and wake in [6, 7), and
				// rooms go dark and light at staggered hours.
				room.sleepTime = 22 + (float)Math.random() * 2;
				room.wakeTime = 6 + (float)Math.random();
				room.add(new Window(room, "window" + (j + 1)));
			}
			add(house);
		}
	}

	@Override
	protected void doInit() {
		setDistance(DISTANCE);
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).setDistance(DISTANCE);
		}
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer townHall = (DisplayObjectContainer)getContentDob().getChildByName("townHall");
		// The body is tinted at once on attach, because doStageModelChange re-tints only when a
		// later delta reports a light change.
		updateLight();
		myClock = new Clock(getLandscape(), (DisplayObjectContainer)townHall.getChildByName("clock"));
		// A doPlay call made before attach found no clock and was dropped, so the clock takes the
		// current play state here.
		myClock.setPlay(isPlay());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer townHall = (DisplayObjectContainer)getContentDob().getChildByName("townHall");
		setDistanceColorTransform(townHall.getChildByName("body"), DISTANCE);
	}

	@Override
	protected void doDetach() {
		myClock.dispose();
		myClock = null;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myClock != null) myClock.setPlay(value);
	}

	/**
	 * Null before the first attach and after detach.
	 */
	public Clock getClock() {
		return myClock;
	}
}
