/*
 * Keeps the geo-located place and its provider choices. Like LocationInfo, it collects changes in
 * a lazily made LocationInfoDelta that apply() sends once. Every setter flags all, so listeners
 * treat any change as a full one. It can be serialized, but the signal and the pending delta are
 * transient, which is why apply() checks onChange for null. readJson sets the fields directly and
 * makes no delta.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;

import org.json.JSONObject;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationUtil;

/**
 * The last place found by geo location (its id and coordinates) and the providers the user chose
 * for it. Changes are sent on onChange as a LocationInfoDelta by apply().
 */
public class GeoLocationInfo implements Serializable {
	/**
	 * Not serialized: a copy passed to another screen has none.
	 */
	public transient Signal onChange = new Signal();

	private String myLocationId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private transient LocationInfoDelta myDelta;

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String value) {
		// The id is normalized before the compare, so "gn:123" and "123" count as the same place.
		value = LocationUtil.normalizeId(value);
		if (value == null ? myLocationId == null : value.equals(myLocationId)) return;
		myLocationId = value;
		requestDelta().all = true;
	}

	public void setCoordinates(float latitude, float longitude) {
		// The floats are compared exactly, so setting the same coordinates again makes no delta.
		if (latitude == myLatitude && longitude == myLongitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		requestDelta().all = true;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		// Unlike the id and coordinate setters, the provider setters flag a change without
		// comparing.
		myCurrentProviderId = value;
		requestDelta().all = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		myForecastProviderId = value;
		requestDelta().all = true;
	}

	/**
	 * The season at the geo location's place, null when it is not known.
	 */
	public String getSeasonId() {
		// A null id, or one not yet in the collection, gives null, since get() returns null for
		// both.
		LocationInfo info = LocationInfoCollection.geti().get(myLocationId);
		return info == null ? null : info.getSeasonId();
	}

	private LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	public void apply() {
		LocationInfoDelta delta = myDelta;
		if (delta == null) return;
		// The delta is cleared before dispatch, so changes made by listeners go into a fresh
		// delta.
		myDelta = null;
		if (onChange != null) onChange.dispatch(new DeltaEvent("change", delta));
	}

	/**
	 * Settings and place are read from geoLocation; an older lastGeoLocation node gives the place
	 * when geoLocation has none.
	 */
	public void readJson(JSONObject geoLocation, JSONObject lastGeoLocation) {
		// The node is chosen by whether it has an id, so lat and lon come from the same node as
		// the id.
		JSONObject place = JsonUtil.getAttribute(geoLocation, "id") != null ? geoLocation : lastGeoLocation;
		myLocationId = LocationUtil.normalizeId(JsonUtil.getAttribute(place, "id"));
		myLatitude = JsonUtil.getFloat(place, "lat");
		myLongitude = JsonUtil.getFloat(place, "lon");
		myCurrentProviderId = JsonUtil.getAttribute(geoLocation, "currentProviderId");
		myForecastProviderId = JsonUtil.getAttribute(geoLocation, "forecastProviderId");
	}

	public void writeJson(JSONObject json) {
		JsonUtil.setAttribute(json, "id", myLocationId);
		// Coordinates are written only when the latitude is known, and the longitude goes with it.
		if (!Float.isNaN(myLatitude)) {
			JsonUtil.setAttribute(json, "lat", myLatitude);
			JsonUtil.setAttribute(json, "lon", myLongitude);
		}
		JsonUtil.setAttribute(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(json, "forecastProviderId", myForecastProviderId);
	}
}
