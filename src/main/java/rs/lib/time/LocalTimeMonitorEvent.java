/*
 * Event of type "localTimeMonitorEvent" that carries a named state and the fractional local hour
 * where that state begins.
 */
package rs.lib.time;

import rs.lib.event.Event;

/**
 * A state that begins at realHour, the local hour of the day.
 */
public class LocalTimeMonitorEvent extends Event {
	public float realHour;
	public String state;

	public LocalTimeMonitorEvent(float realHour, String state) {
		super("localTimeMonitorEvent");
		this.realHour = realHour;
		this.state = state;
	}
}
