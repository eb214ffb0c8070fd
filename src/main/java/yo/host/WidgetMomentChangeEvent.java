/*
 * Carries a widget's chosen location and moment as an event of type "change".
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * A widget selection: the location id and a copy of the moment, safe to read on another thread.
 */
public class WidgetMomentChangeEvent extends Event {
	public String locationId;
	public Moment moment = new Moment();

	public WidgetMomentChangeEvent(String locationId, Moment moment) {
		super("change");
		this.locationId = locationId;
		// assign fills the event's own Moment, so later changes to the caller's moment do not
		// reach listeners.
		this.moment.assign(moment);
	}
}
