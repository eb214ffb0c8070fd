/*
 * Stores the server's location attributes in a private JSON object limited to KEYS, and parse()
 * derives the time zone, position and season map from it once. Both constructors copy the keys and
 * then parse. Only the JSON constructor also restores the recorded providers and station, which
 * are kept outside the key set. The setters for ICAO, providers and station compare first and then
 * raise myIsInvalid. LocationInfo.apply() reads that flag, calls apply() to clear it, and reports
 * a server change. writeJson writes the same keys back, so a save and load round trip keeps them.
 */
package yo.lib.model.location;

import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.astro.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.model.location.climate.SeasonMap;

/**
 * What the server says about a location (its "l" node, or an element with the same attributes):
 * id, name, time zone, coordinates, Geonames path from country down, ICAO of the nearest airport,
 * season map and digest. It also records which providers and station the last weather came from.
 * Setters mark it invalid until apply().
 */
public class ServerLocationInfo {
	/**
	 * These are the only attributes kept from the server; anything else in the node is dropped,
	 * and writeJson writes exactly these.
	 */
	private static final String[] KEYS = {"id", "name", "timeZone", "lat", "lon", "path", "icao", "seasonMap", "e_digest", "country", "climate"};

	private JSONObject myJson = new JSONObject();
	private float myTimeZone;
	private EarthPosition myEarthPosition;
	private SeasonMap mySeasonMap;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private boolean myIsInvalid = false;

	public ServerLocationInfo(Element element) {
		for (String key : KEYS) {
			// Absent attributes are skipped, so the JSON lacks the key instead of holding an empty
			// value.
			if (element.hasAttribute(key)) JsonUtil.setAttribute(myJson, key, element.getAttribute(key));
		}
		parse();
	}

	public ServerLocationInfo(JSONObject json) {
		for (String key : KEYS) {
			JsonUtil.setAttribute(myJson, key, JsonUtil.getAttribute(json, key));
		}
		myCurrentProviderId = JsonUtil.getAttribute(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getAttribute(json, "forecastProviderId");
		myStationInfo = StationInfo.fromJson(JsonUtil.getJson(json, "station"));
		parse();
	}

	private void parse() {
		// The id is normalized in place, so getId() and the collection keys use the bare form.
		JsonUtil.setAttribute(myJson, "id", LocationUtil.normalizeId(JsonUtil.getAttribute(myJson, "id")));
		String tz = JsonUtil.getAttribute(myJson, "timeZone");
		// A missing time zone gives NaN, which isComplete() treats as unknown.
		myTimeZone = tz == null ? Float.NaN : TimeUtil.parseTimeInterval(tz);
		float lat = JsonUtil.getFloat(myJson, "lat");
		float lon = JsonUtil.getFloat(myJson, "lon");
		// Both coordinates are needed; if either one is NaN, the position stays null.
		myEarthPosition = Float.isNaN(lat) || Float.isNaN(lon) ? null : new EarthPosition(lat, lon);
		String map = JsonUtil.getAttribute(myJson, "seasonMap");
		// A season map from the server wins; otherwise one is made from the latitude. With
		// neither, mySeasonMap stays null.
		if (map != null) mySeasonMap = SeasonMap.parse(map);
		else if (myEarthPosition != null) mySeasonMap = ClimateUtil.createSeasonMap(lat);
	}

	public void writeJson(JSONObject json) {
		for (String key : KEYS) {
			JsonUtil.setAttribute(json, key, JsonUtil.getAttribute(myJson, key));
		}
		JsonUtil.setAttribute(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(json, "forecastProviderId", myForecastProviderId);
		if (myStationInfo != null) myStationInfo.writeJson(JsonUtil.getJson(json, "station", true));
	}

	public String getId() {
		return JsonUtil.getAttribute(myJson, "id");
	}

	public String getName() {
		return JsonUtil.getAttribute(myJson, "name");
	}

	/**
	 * Hours from GMT, NaN when unknown.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public EarthPosition getEarthPosition() {
		return myEarthPosition;
	}

	/**
	 * Geonames ids from the country down to this place.
	 */
	public String[] getPath() {
		String path = JsonUtil.getAttribute(myJson, "path");
		// A path of "a/b/c" gives three ids; no path gives an empty array, so getCountryId()
		// returns null.
		return path == null ? new String[0] : path.split("/");
	}

	/**
	 * The Geonames id of the country: the first id of the path.
	 */
	public String getCountryId() {
		String[] path = getPath();
		return path.length == 0 ? null : path[0];
	}

	public String getClimateId() {
		String climate = JsonUtil.getAttribute(myJson, "climate");
		// With no climate attribute, the default climate is used.
		return climate == null ? ClimateUtil.DEFAULT : climate;
	}

	public SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public String getDigest() {
		return JsonUtil.getAttribute(myJson, "e_digest", "");
	}

	public String getIcao() {
		return JsonUtil.getAttribute(myJson, "icao");
	}

	public void setIcao(String value) {
		// An equal value, including null to null, changes nothing and leaves the info valid.
		if (eq(getIcao(), value)) return;
		JsonUtil.setAttribute(myJson, "icao", value);
		myIsInvalid = true;
	}

	/**
	 * The provider the last current weather came from.
	 */
	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		if (eq(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (eq(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	/**
	 * The station the last current weather came from.
	 */
	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		if (myStationInfo == null ? value == null : myStationInfo.equals(value)) return;
		myStationInfo = value;
		myIsInvalid = true;
	}

	/**
	 * Id, name, time zone and coordinates are all known.
	 */
	public boolean isComplete() {
		// The path, ICAO and season map are not checked. A reply lacking any of these four values
		// is not complete, so ServerLocationInfoLoadTask asks the server again rather than reuse
		// it.
		return getId() != null && getName() != null && !Float.isNaN(myTimeZone) && myEarthPosition != null;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		// Only the flag is cleared; the values that were set stay.
		myIsInvalid = false;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return myJson.toString();
	}
}
