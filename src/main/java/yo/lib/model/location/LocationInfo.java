/*
 * Joins a ServerLocationInfo with the user's own settings. Most getters fall through to the server
 * info, while the user's name wins over the server's. Setters compare first and, on a real change,
 * flag a lazily made LocationInfoDelta, so several changes add up to one event. apply() then sends
 * that delta once and starts over. Reading from JSON bypasses the setters, so a loaded info starts
 * with no pending change.
 */
package yo.lib.model.location;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.astro.EarthPosition;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.climate.SeasonMap;

/**
 * A location as the app knows it: the server's info plus the user's choices (name, landscape,
 * station and providers). Changes gather in a LocationInfoDelta, sent on onChange by apply().
 */
public class LocationInfo {
	public static final String TRAFFIC_SIDE_LEFT = "left";
	public static final String TRAFFIC_SIDE_RIGHT = "right";

	public Signal onChange = new Signal();

	private ServerLocationInfo myServerInfo;
	private String myName;
	private String myLandscape;
	private StationInfo myStationInfo;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private boolean myIsAutoDetected = false;
	private boolean myIsDemo = false;
	/**
	 * Holds the changes since the last apply(); it is null when nothing has changed.
	 */
	private LocationInfoDelta myDelta;

	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
	}

	public String getId() {
		return myServerInfo.getId();
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * A new server info keeps the user's choices.
	 */
	public void setServerInfo(ServerLocationInfo value) {
		myServerInfo = value;
		// This is always flagged, with no compare, because the server info object itself is new.
		requestDelta().server = true;
	}

	/**
	 * The user's name when given, else the server's.
	 */
	public String getName() {
		return myName != null ? myName : myServerInfo.getName();
	}

	public void setName(String value) {
		// The compare is null-safe: setting the same name, or null twice, leaves no delta.
		if (value == null ? myName == null : value.equals(myName)) return;
		myName = value;
		requestDelta().name = true;
	}

	public float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public EarthPosition getEarthPosition() {
		return myServerInfo.getEarthPosition();
	}

	public String getCountryId() {
		return myServerInfo.getCountryId();
	}

	public String getIcao() {
		return myServerInfo.getIcao();
	}

	/**
	 * "left" in the countries of LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES, else "right".
	 */
	public String getTrafficSide() {
		String country = getCountryId();
		for (String id : LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES) {
			// A null country id matches no entry, so an unknown country gives right-hand traffic.
			if (id.equals(country)) return TRAFFIC_SIDE_LEFT;
		}
		return TRAFFIC_SIDE_RIGHT;
	}

	/**
	 * In Russia, Ukraine, Belarus or Kazakhstan.
	 */
	public boolean isCis() {
		String country = getCountryId();
		return LocationConstants.ID_GN_RUSSIA.equals(country) || LocationConstants.ID_GN_UKRAINE.equals(country)
				|| LocationConstants.ID_GN_BELARUS.equals(country) || LocationConstants.ID_GN_KAZAKHSTAN.equals(country);
	}

	/**
	 * A location the app put in the list as an example, not chosen by the user.
	 */
	public boolean isDemo() {
		return myIsDemo;
	}

	public void setDemo(boolean value) {
		myIsDemo = value;
	}

	public String getLandscape() {
		return myLandscape;
	}

	public void setLandscape(String value) {
		if (value == null ? myLandscape == null : value.equals(myLandscape)) return;
		myLandscape = value;
		requestDelta().landscape = true;
	}

	/**
	 * The station the user chose, null for automatic.
	 */
	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		if (myStationInfo == null ? value == null : myStationInfo.equals(value)) return;
		myStationInfo = value;
		requestDelta().station = true;
	}

	/**
	 * The current weather provider the user chose for this location, null for the global one.
	 */
	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		if (value == null ? myCurrentProviderId == null : value.equals(myCurrentProviderId)) return;
		myCurrentProviderId = value;
		// A provider change flags all rather than a single field, so listeners treat it as a full
		// change.
		requestDelta().all = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (value == null ? myForecastProviderId == null : value.equals(myForecastProviderId)) return;
		myForecastProviderId = value;
		requestDelta().all = true;
	}

	public SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}

	/**
	 * The season of today's local date here; null without a season map.
	 */
	public String getSeasonId() {
		// Today's date is taken with this location's time zone, so the season follows the place's
		// date.
		return getSeasonId(TimeUtil.createLocalTime(getTimeZone()));
	}

	public String getSeasonId(Date localDate) {
		SeasonMap map = getSeasonMap();
		// A place with no season map gives null, for example one with no coordinates and no map
		// from the server.
		return map == null ? null : map.getSeasonId(localDate);
	}

	public boolean isComplete() {
		return myServerInfo.isComplete();
	}

	public boolean isAutoDetected() {
		return myIsAutoDetected;
	}

	public void setIsAutoDetected(boolean value) {
		myIsAutoDetected = value;
	}

	/**
	 * This is public, so other code can flag changes that apply() will send together with the
	 * rest.
	 */
	public LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Sends the pending delta; a delta of the server info (see ServerLocationInfo.isInvalid) is
	 * added here.
	 */
	public void apply() {
		// Server-info setters only mark the server info invalid. This step turns that mark into a
		// server flag and clears it before the pending delta is sent.
		if (myServerInfo.isInvalid()) {
			myServerInfo.apply();
			requestDelta().server = true;
		}
		LocationInfoDelta delta = myDelta;
		if (delta == null) return;
		// The delta is cleared before dispatch, so setters called by listeners start a new delta
		// for the next apply() instead of changing the one being sent.
		myDelta = null;
		onChange.dispatch(new DeltaEvent("change", delta));
	}

	public void writeJson(JSONObject json) {
		myServerInfo.writeJson(JsonUtil.getJson(json, "server", true));
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "landscape", myLandscape);
		JsonUtil.setAttribute(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(json, "forecastProviderId", myForecastProviderId);
		// Flags are written only when set; fromJson reads a missing flag as false.
		if (myIsAutoDetected) JsonUtil.setAttribute(json, "autoDetected", true);
		if (myIsDemo) JsonUtil.setAttribute(json, "demo", true);
		if (myStationInfo != null) myStationInfo.writeJson(JsonUtil.getJson(json, "station", true));
	}

	public static LocationInfo fromJson(JSONObject json) {
		// Fields are set directly, not through the setters, so no delta is made.
		LocationInfo info = new LocationInfo(new ServerLocationInfo(JsonUtil.getJson(json, "server")));
		info.myName = JsonUtil.getAttribute(json, "name");
		info.myLandscape = JsonUtil.getAttribute(json, "landscape");
		info.myCurrentProviderId = JsonUtil.getAttribute(json, "currentProviderId");
		info.myForecastProviderId = JsonUtil.getAttribute(json, "forecastProviderId");
		info.myIsAutoDetected = JsonUtil.getBoolean(json, "autoDetected", false);
		info.myIsDemo = JsonUtil.getBoolean(json, "demo", false);
		// A missing station node, or one with no id, gives null, which means automatic station
		// choice.
		info.myStationInfo = StationInfo.fromJson(JsonUtil.getJson(json, "station"));
		return info;
	}

	@Override
	public String toString() {
		return "id=" + getId() + ", name=" + getName() + ", landscape=" + myLandscape + ", station=" + myStationInfo + ", server=" + myServerInfo;
	}
}
