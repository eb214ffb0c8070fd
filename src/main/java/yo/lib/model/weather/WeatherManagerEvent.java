/*
 * Event carrying the location id and request id of weather that reached the WeatherManager; it is
 * dispatched with type "weatherReceived" both after a load finishes and when the cache is loaded.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

/**
 * Tells that weather for a location and request ("current" or "forecast") has arrived.
 */
public class WeatherManagerEvent extends Event {
	private String myLocationId;
	private String myRequestId;

	public WeatherManagerEvent(String type, String locationId, String requestId) {
		super(type);
		myLocationId = locationId;
		myRequestId = requestId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}
}
