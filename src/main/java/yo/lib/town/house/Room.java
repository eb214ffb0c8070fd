/*
 * Keeps a room's light and the doors, windows and other children that show it, and passes the
 * house's life cycle calls on to them. update copies the current local hour and the room's sleep
 * and wake hours into the light, lets the light decide, then recolours every child.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import yo.lib.town.house.window.Window;

/**
 * A room of a house with its light, lit in the dark between wakeTime and sleepTime (local hours),
 * and the doors and windows that show it.
 */
public class Room {
	public RoomLight light;
	/**
	 * Hours on a 24 hour clock, 23 and 7 by default.
	 */
	public float sleepTime = 23;
	public float wakeTime = 7;
	private House myHouse;
	private ArrayList<RoomChild> myChildren = new ArrayList<RoomChild>();

	public Room(House house) {
		myHouse = house;
		light = new RoomLight(this);
	}

	public void dispose() {
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).dispose();
		}
		myChildren.clear();
	}

	/**
	 * Returns the child with the type it was passed as, so a caller can add and keep it in one
	 * step.
	 */
	public <T extends RoomChild> T add(T child) {
		myChildren.add(child);
		return child;
	}

	public void attach() {
		for (int i = 0; i < myChildren.size(); i++) {
			RoomChild c = myChildren.get(i);
			// Only doors and windows have attach and detach; other children are skipped.
			if (c instanceof Door) ((Door)c).attach();
			else if (c instanceof Window) ((Window)c).attach();
		}
	}

	public void detach() {
		for (int i = 0; i < myChildren.size(); i++) {
			RoomChild c = myChildren.get(i);
			if (c instanceof Door) ((Door)c).detach();
			else if (c instanceof Window) ((Window)c).detach();
		}
	}

	public void setPlay(boolean value) {
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).setPlay(value);
		}
	}

	/**
	 * Switches the light for the moment and recolours the children.
	 */
	public void update() {
		// The times are copied on every update, so a change to sleepTime or wakeTime shows at the
		// next update.
		light.time = myHouse.getLandscape().getStageModel().moment.getLocalRealHour();
		light.timeSleep = sleepTime;
		light.timeWake = wakeTime;
		light.update();
		for (int i = 0; i < myChildren.size(); i++) {
			// The light updates first, so children recolour against its new state.
			myChildren.get(i).updateLight();
		}
	}

	public House getHouse() {
		return myHouse;
	}
}
