/*
 * Base for a part of a room that is recoloured with the house: updateLight fills both colour
 * vectors from the stage model at the house's distance, then calls doUpdateLight for subclasses to
 * apply them. setPlay calls doPlay only when the value changes.
 */
package yo.lib.town.house;

import rs.lib.color.CtvUtil;

/**
 * A part of a house showing a room: myCt is the daylight colour of its house distance, myAirCt
 * the light of the lit room.
 */
public class RoomChild {
	protected Room myRoom;
	protected float[] myCt = CtvUtil.createVector();
	protected float[] myAirCt = CtvUtil.createVector();
	protected boolean myIsPlay = false;
	protected boolean myIsDisposed = false;

	public RoomChild(Room room) {
		myRoom = room;
	}

	public void dispose() {
		// Only the flag is set here.
		myIsDisposed = true;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void setPlay(boolean value) {
		// Repeated calls with the same value are ignored.
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
	}

	protected void doPlay(boolean value) {
	}

	public void updateLight() {
		House house = myRoom.getHouse();
		house.getLandscape().getStageModel().findColorTransform(myCt, house.getDistance());
		house.getLandscape().getStageModel().findColorTransform(myAirCt, house.getDistance(), "light");
		doUpdateLight();
	}

	protected void doUpdateLight() {
	}

	public Room getRoom() {
		return myRoom;
	}

	public House getHouse() {
		return myRoom.getHouse();
	}
}
