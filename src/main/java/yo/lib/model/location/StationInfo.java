/*
 * Holds a station's id, name and type, fixed at creation, with JSON reading and writing and value
 * equality. LocationInfo and ServerLocationInfo each keep one and compare it with equals before
 * flagging a change.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station: an airport (METAR, id is its ICAO code) or a personal weather station ("pws",
 * id "pws:..." when chosen by the user).
 */
public class StationInfo {
	private String myId;
	private String myName;
	private String myType;

	public StationInfo(String id, String name, String type) {
		myId = id;
		myName = name;
		myType = type;
	}

	/**
	 * null for a null node or one without an id.
	 */
	public static StationInfo fromJson(JSONObject json) {
		String id = JsonUtil.getAttribute(json, "id");
		if (id == null) return null;
		return new StationInfo(id, JsonUtil.getAttribute(json, "name"), JsonUtil.getAttribute(json, "type"));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.setAttribute(json, "id", myId);
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "type", myType);
	}

	public String getId() {
		return myId;
	}

	/**
	 * The id without the "pws:" prefix.
	 */
	public String getCleanId() {
		// For "pws:ABC" this gives "ABC"; other ids, and null, come back as they are.
		return myId != null && myId.startsWith("pws:") ? myId.substring(4) : myId;
	}

	public String getName() {
		return myName;
	}

	public String getType() {
		return myType;
	}

	public boolean isPws() {
		// Either the type or the id prefix marks a personal station, so a station whose id carries
		// the prefix is found even when its type is missing.
		return "pws".equals(myType) || (myId != null && myId.startsWith("pws:"));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StationInfo)) return false;
		StationInfo s = (StationInfo) o;
		// All three fields must match, with null equal to null, so a rename alone counts as a
		// change.
		return eq(myId, s.myId) && eq(myName, s.myName) && eq(myType, s.myType);
	}

	@Override
	public int hashCode() {
		// Only the id is hashed: equal objects share an id, so they get equal hashes.
		return myId == null ? 0 : myId.hashCode();
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "id=" + myId + ", name=" + myName + ", type=" + myType;
	}
}
