/*
 * Describes what a weather load asks for. WeatherManager finds running tasks by its locationId and
 * requestId, while the other fields and flags shape the query. All three flags start false.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

/**
 * One weather request: location id, "current" or "forecast", optional provider and station, and
 * extra query params.
 */
public class WeatherRequest {
	/**
	 * Matched together with requestId by WeatherManager.findLoadTask to find a running load for
	 * this request.
	 */
	public String locationId;
	public String requestId;
	public String providerId;
	public String stationId;
	/**
	 * Extra query parameters; the map is empty, not null, when the request is created.
	 */
	public Map<String, String> params = new HashMap<String, String>();
	private boolean myIsForceUpdate = false;
	private boolean myIsNoCache = false;
	private boolean myIsIgnoreLocalCache = false;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}

	/**
	 * Asks the server to fetch new data rather than serve its own cache.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean getForceUpdate() {
		return myIsForceUpdate;
	}

	public void setNoCache(boolean value) {
		myIsNoCache = value;
	}

	public boolean getNoCache() {
		return myIsNoCache;
	}

	/**
	 * Loads even when the local weather cache is still fresh.
	 */
	public void setIgnoreLocalCache(boolean value) {
		myIsIgnoreLocalCache = value;
	}

	public boolean isIgnoreLocalCache() {
		return myIsIgnoreLocalCache;
	}

	@Override
	public String toString() {
		// Lists every field, flags included, for logs.
		return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", stationId=" + stationId
				+ ", params=" + params + ", force=" + myIsForceUpdate + ", noCache=" + myIsNoCache + ", ignoreLocalCache=" + myIsIgnoreLocalCache;
	}
}
