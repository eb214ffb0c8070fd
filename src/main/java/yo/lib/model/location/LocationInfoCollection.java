/*
 * Keeps one shared map from location id to LocationInfo, filled from saved JSON and from server
 * replies; every access locks the instance. A server reply for an id that is already known updates
 * that same object, so code holding it sees the change through its onChange.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * All known LocationInfo objects by normalized id; starts with the built-in New York and Saint
 * Petersburg infos.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;

	private HashMap<String, LocationInfo> myMap = new HashMap<String, LocationInfo>();

	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LocationInfoCollection();
			ourInstance.add(LocationConstants.NEW_YORK_INFO);
			ourInstance.add(LocationConstants.SPB_INFO);
		}
		return ourInstance;
	}

	public synchronized LocationInfo get(String id) {
		if (id == null) return null;
		// Lookups normalize the id, so "gn:123" finds the entry that was added as "123".
		return myMap.get(LocationUtil.normalizeId(id));
	}

	public synchronized void add(LocationInfo info) {
		// Entries are keyed by getId(), which ServerLocationInfo has already normalized; a second
		// info with the same id replaces the first.
		myMap.put(info.getId(), info);
	}

	/**
	 * Reads a server location node ("l"); a known id gets the new server info and keeps the
	 * user's choices, and its change is sent.
	 */
	public LocationInfo readServerInfoFromJson(JSONObject json) throws JSONException {
		if (json == null) throw new JSONException("location node missing");
		ServerLocationInfo serverInfo = new ServerLocationInfo(json);
		if (serverInfo.getId() == null) throw new JSONException("location id missing");
		LocationInfo info;
		synchronized (this) {
			info = get(serverInfo.getId());
			if (info == null) {
				info = new LocationInfo(serverInfo);
				add(info);
				// A new info is returned without any change event, since no one can be listening
				// to it yet.
				return info;
			}
		}
		// The update and apply() run outside the lock, so change listeners never run while the
		// collection is held.
		info.setServerInfo(serverInfo);
		info.apply();
		return info;
	}

	public synchronized void readJson(JSONObject json) {
		if (json == null) return;
		Iterator<String> ids = json.keys();
		while (ids.hasNext()) {
			LocationInfo info = LocationInfo.fromJson(json.optJSONObject(ids.next()));
			// Nodes with no id are skipped, and saved infos replace the built-in infos that have
			// the same id.
			if (info.getId() != null) add(info);
		}
	}

	public synchronized void writeJson(JSONObject json) {
		for (LocationInfo info : myMap.values()) {
			info.writeJson(JsonUtil.getJson(json, info.getId(), true));
		}
	}
}
