/*
 * Carries a request type string from the landscape to its host.
 */
package yo.lib.stage.landscape;

import rs.lib.event.Event;

/**
 * A request of the landscape to its host, e.g. "openAlarmClock".
 */
public class LandscapeHostEvent extends Event {
	public LandscapeHostEvent(String type) {
		super(type);
	}
}
