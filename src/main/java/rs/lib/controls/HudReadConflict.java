/*
 * Holds one shared Y value and notifies listeners through onChange only when the value really
 * changes.
 */
package rs.lib.controls;

import rs.lib.event.Signal;

/**
 * Global Y line below which HUD text gets hard to read; -1 means no line. onChange fires when it moves.
 */
public class HudReadConflict {
	public Signal onChange = new Signal();
	private float myGlobalY = -1;

	public void setGlobalY(float value) {
		// Setting the same value again dispatches nothing.
		if (myGlobalY == value) return;
		myGlobalY = value;
		onChange.dispatch(null);
	}

	public float getGlobalY() {
		return myGlobalY;
	}
}
