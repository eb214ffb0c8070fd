/*
 * Keeps the user's ordered list of location ids, a home id, a selected id and a geo-location flag,
 * and persists them to and from JSON. Each mutator only records what changed in one shared pending
 * LocationManagerDelta through requestDelta or invalidate. apply() takes that delta and hands it
 * to onChange listeners on the main thread. While geo location is enabled, the manager listens to
 * the monitor's onLastGeoLocationChange, which marks home as changed and applies at once.
 * resolveId turns the home alias into a concrete id from the geo info, the stored home id or a
 * fixed default.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.thread.IThreadController;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;

public class LocationManager {
	private Context myContext;
	private ArrayList<String> myIds;
	private String mySelectedId;
	private LocationManagerDelta myDelta;
	private GeoLocationMonitor myGeoLocationMonitor;
	/**
	 * Always calls apply, even when geo location is disabled, so any delta already pending from
	 * other changes is also dispatched by a geo update.
	 */
	private EventListener onLastGeoLocationChange = new EventListener() {
		public void onEvent(Event e) {
			if (myIsGeoLocationEnabled) {
				// if geo location is disabled, home is never geo location or its
				// id
				LocationManagerDelta delta = requestDelta();
				delta.home = true;
			}
			apply();
		}
	};
	private GeoLocationInfo myGeoLocationInfo;
	public Signal onChange = new Signal();
	/**
	 * True while the listener is registered and one watching request is held on the monitor, so
	 * transitions add and remove them exactly once.
	 */
	private boolean myIsMonitoringGeoLocation = false;
	private String myHomeId;
	private boolean myIsGeoLocationEnabled = false;

	public LocationManager(Context context) {
		myContext = context;
		myGeoLocationInfo = new GeoLocationInfo();
		myIds = new ArrayList<String>();
	}

	public void dispose() {
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
			myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}
	}

	public void setGeoLocationMonitor(GeoLocationMonitor value) {
		myGeoLocationMonitor = value;
	}

	/**
	 * The monitor must be set first, because enabling watching dereferences it; readJson restores
	 * the flag without touching watching, so start is what brings watching in line with it.
	 */
	public void start() {
		updateGeoLocationWatching();
	}

	/**
	 * Acts only on a transition: for example, enabled with no monitoring registers the listener
	 * and calls requestWatching once, while repeat calls with the same flag do nothing, keeping
	 * the monitor's request count balanced.
	 */
	private void updateGeoLocationWatching() {
		boolean enableWatching = myIsGeoLocationEnabled;
		if (myIsMonitoringGeoLocation != enableWatching) {
			myIsMonitoringGeoLocation = enableWatching;
			if (!enableWatching) {
				myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
				myGeoLocationMonitor.releaseWatching();
			} else {
				myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
				myGeoLocationMonitor.requestWatching();
			}
		}
	}

	/**
	 * Returns the live list itself, so changes made through it skip invalidate and reach no
	 * listener.
	 */
	public synchronized ArrayList<String> getIds() {
		return myIds;
	}

	public synchronized void clear() {
		// A fresh list is created, so a list obtained earlier from getIds keeps its old contents.
		myIds = new ArrayList<String>();
		invalidate();
	}

	public synchronized void add(String id) {
		myIds.add(id);
		invalidate();
	}

	public synchronized void addAt(String id, int index) {
		// The index must be from 0 to size inclusive, or ArrayList throws
		// IndexOutOfBoundsException.
		myIds.add(index, id);
		invalidate();
	}

	public synchronized void remove(String id) {
		// Only the first occurrence is removed; an unknown id is logged and leaves the pending
		// delta untouched.
		int i = myIds.indexOf(id);
		if (i == -1) {
			D.severe("LocationManager, index not found, id=" + id);
		} else {
			myIds.remove(i);
			invalidate();
		}
	}

	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	public synchronized void setSelectedId(String value) {
		if (mySelectedId != value) {
			mySelectedId = value;
			LocationManagerDelta delta = requestDelta();
			delta.selection = true;
		}
	}

	/**
	 * A null object leaves all state as it was; otherwise home and selection are cleared first and
	 * restored only if their ids are found in LocationInfoCollection.
	 */
	public synchronized void readJson(JSONObject juObject) throws JSONException {

		if (juObject == null)
			return;

		myHomeId = null;
		mySelectedId = null;
		myIsGeoLocationEnabled = JsonUtil.getBoolean(juObject, "geoLocationEnabled", false);
		JSONObject geoLocationObject = juObject.has("geoLocation") ? juObject.getJSONObject("geoLocation") : null;
		JSONObject lastGeoLocationObject = juObject.has("lastGeoLocation") ? juObject.getJSONObject("lastGeoLocation") : null;
		// Geo info is read only if at least one of the two geo objects is present, so otherwise
		// the earlier info is kept.
		if (geoLocationObject != null || lastGeoLocationObject != null) {
			myGeoLocationInfo.readJson(geoLocationObject, lastGeoLocationObject);
		}

		myIds = new ArrayList<String>();
		JSONArray juLocations = JsonUtil.toArray(juObject.get("location"));
		for (int i = 0; i < juLocations.length(); ++i) {
			JSONObject juLocation = juLocations.getJSONObject(i);
			String id = JsonUtil.getAttribute(juLocation, "id");
			id = LocationUtil.normalizeId(id);
			myIds.add(id);
		}

		String homeId = JsonUtil.getAttribute(juObject, "homeLocationId");
		if (homeId != null) {
			LocationInfoCollection lic = LocationInfoCollection.geti();
			if (lic.get(homeId) != null) {
				setHomeId(homeId);
			} else {
				D.severe("home not found in LocationInfoCollection, homeId=" + homeId);
			}
		}

		// The id is checked in its resolved form but stored raw, so a saved home alias stays an
		// alias and keeps following whatever home resolves to.
		String selectedId = JsonUtil.getAttribute(juObject, "selectedId");
		if (selectedId != null) {
			String resolvedSelectedId = resolveId(selectedId);
			LocationInfoCollection lic = LocationInfoCollection.geti();
			if (lic.get(resolvedSelectedId) != null) {
				mySelectedId = selectedId;
			} else {
				D.severe("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId);
			}
		}

		// The whole state may have changed, so the delta is marked all, to be dispatched by the
		// next apply.
		myDelta = requestDelta();
		myDelta.all = true;
	}

	/**
	 * Ids without an entry in LocationInfoCollection are logged and left out, so the written list
	 * can be shorter than myIds.
	 */
	public synchronized void writeJson(JSONObject juObject) throws JSONException {

		JsonUtil.setAttribute(juObject, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.setAttribute(juObject, "homeLocationId", myHomeId);
		JsonUtil.setAttribute(juObject, "selectedId", mySelectedId);

		JSONObject juGeoLocation = new JSONObject();
		myGeoLocationInfo.writeJson(juGeoLocation);
		juObject.put("geoLocation", juGeoLocation);

		JSONArray juLocationArray = new JSONArray();
		juObject.put("location", juLocationArray);
		for (int i = 0; i < myIds.size(); ++i) {
			String id = myIds.get(i);
			LocationInfoCollection lic = LocationInfoCollection.geti();
			if (lic.get(id) == null) {
				D.severe("LocationManager.write(), LocationInfo missing, id=" + id);
			} else {
				JSONObject juLocation = new JSONObject();
				JsonUtil.setAttribute(juLocation, "id", id);
				juLocationArray.put(juLocation);
			}
		}
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}

	/**
	 * Null gives null and ids other than the home alias are normalized; for the alias, with geo
	 * location disabled and no home id set, both lookups fail and the fixed default id is
	 * returned.
	 */
	public synchronized String resolveId(String id) {
		if (id == null)
			return null;
		String resolvedId = id;
		if (Location.ID_HOME.equals(id)) {
			resolvedId = null;
			if (myIsGeoLocationEnabled) {
				resolvedId = myGeoLocationInfo.getLocationId();
			}
			if (resolvedId == null) {
				// fallback home location id
				resolvedId = myHomeId != null ? myHomeId : "2640729";
			}
		} else {
			resolvedId = LocationUtil.normalizeId(id);
		}
		return resolvedId;
	}

	public synchronized String getSafeHomeId() {
		return resolveId(Location.ID_HOME);
	}

	public synchronized String getHomeId() {
		return myHomeId;
	}

	public synchronized void setHomeId(String value) {
		if (myHomeId != value) {
			myHomeId = value;
			LocationManagerDelta delta = requestDelta();
			delta.home = true;
		}
	}

	public synchronized String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	public synchronized void setGeoLocationEnabled(boolean value) {
		if (myIsGeoLocationEnabled != value) {
			myIsGeoLocationEnabled = value;
			LocationManagerDelta delta = requestDelta();
			delta.home = true;
			updateGeoLocationWatching();
		}
	}

	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	/**
	 * Returns false when nothing is pending; otherwise the delta is detached before dispatch, so
	 * changes made by listeners collect in a new delta.
	 */
	public synchronized boolean apply() {
		IThreadController threadController = RsSystemContext.geti().mainThreadController;
		LocationManagerDelta delta = myDelta;
		if (delta == null)
			return false;
		final DeltaEvent event = new DeltaEvent("change", delta);
		myDelta = null;
		// Off the main thread the dispatch is queued to the main thread controller, so listeners
		// always run on that thread.
		if (Thread.currentThread() == threadController.getThread()) {
			onChange.dispatch(event);
		} else {
			Runnable call = new Runnable() {
				public void run() {
					onChange.dispatch(event);
				}
			};
			threadController.queueEvent(call);
		}
		return true;
	}

	/**
	 * A null info gives a null home id, so the home alias then resolves through geo info or the
	 * fixed default; selection is set to the alias so it follows home.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo info) {
		String id = null;
		if (info != null) {
			info.setIsAutoDetected(true);
			id = info.getId();
		}
		setSelectedId(Location.ID_HOME);
		setHomeId(id);
	}

	/**
	 * Created lazily; every mutation until the next apply marks flags on this one shared instance.
	 */
	public synchronized LocationManagerDelta requestDelta() {
		if (myDelta == null)
			myDelta = new LocationManagerDelta();
		return myDelta;
	}

	public synchronized void invalidate() {
		requestDelta().all = true;
	}

	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	public synchronized boolean have(String id) {
		return myIds.indexOf(id) != -1;
	}

	public synchronized int indexOf(String id) {
		return myIds.indexOf(id);
	}

	public boolean isAndroidGeoLocationEnabled() {
		int locationMode = 0;
		// On API 19 and up a missing setting leaves the mode at 0, which equals LOCATION_MODE_OFF,
		// so the result is false; older versions report enabled when any provider is allowed.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			String locationProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}
}
