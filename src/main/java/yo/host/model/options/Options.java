/*
 * Holds one in-memory JSON tree that the option group classes read and edit in place, and writes
 * it back to a file. load() rebuilds the tree and pushes its parts into the location infos, the
 * location manager and the unit manager. save() pulls their current state back into the tree
 * before writing. The invalid flag and the apply-queued flag together let any number of
 * invalidate() calls, from any thread, end in one main-thread save followed by one onChange.
 */
package yo.host.model.options;

import java.io.File;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The user's options as one JSON tree kept in a file. General options are attributes of the root,
 * the other groups have their own nodes; the location infos, the location manager and the unit
 * choice (selected system, custom system) are written into it on save; the unit system defaults
 * to the system locale's. invalidate() marks a change; apply() saves and dispatches onChange. An
 * invalidate() queues one apply() on the main thread, so many changes give one save.
 */
public class Options {
	private static Options ourInstance;
	public Signal onChange = new Signal();
	private JSONObject myJson = new JSONObject();
	private File myFile;
	private LocationManager myLocationManager;
	private boolean myIsInvalid = false;
	private boolean myIsApplyQueued = false;

	private Options() {
		// Any unit change marks the options dirty so the unit choice gets saved.
		UnitManager.geti().onChange.add(new EventListener() {
			public void onEvent(Event e) {
				invalidate();
			}
		});
	}

	public static synchronized Options geti() {
		// synchronized so two threads cannot each create an instance.
		if (ourInstance == null) ourInstance = new Options();
		return ourInstance;
	}

	/**
	 * Location infos are read before the location manager, which keeps only ids known to them.
	 * A missing or broken file leaves the defaults.
	 */
	public synchronized void load(File file, LocationManager locationManager) {
		myFile = file;
		myLocationManager = locationManager;
		// Reset first, so a failed read below leaves an empty tree rather than an older one.
		myJson = new JSONObject();
		if (file.exists()) {
			try {
				myJson = JsonUtil.load(file);
			} catch (Exception e) {
				D.severe("Options.load(), " + e);
			}
		}
		LocationInfoCollection.geti().readJson(JsonUtil.getJson(myJson, "locationInfo"));
		try {
			// This has its own try: a failure here also skips the unit settings, and myIsInvalid
			// is not cleared.
			locationManager.readJson(JsonUtil.getJson(myJson, "locationManager"));
			JSONObject units = JsonUtil.getJson(myJson, "units");
			UnitManager unitManager = UnitManager.geti();
			unitManager.getUnitSystem(UnitManager.SYSTEM_CUSTOM).read(JsonUtil.getJson(units, "custom"));
			// Falls back to the unit system the system locale suggests when no selectedId was
			// saved.
			unitManager.selectUnitSystem(JsonUtil.getAttribute(units, "selectedId", unitManager.detectUnitSystemIdForSystemLocale()));
			// Cleared after reading, so a change marked during loading does not by itself cause a
			// save.
			myIsInvalid = false;
		} catch (Exception e) {
			D.severe("Options.load(), location manager or units, " + e);
		}
	}

	public synchronized JSONObject getJson() {
		// The live tree, not a copy: callers that edit it must call invalidate() to get the edit
		// saved.
		return myJson;
	}

	public void invalidate() {
		// The check and set happen under the lock so only the first of several calls queues a
		// runnable; the posting itself happens outside the lock.
		synchronized (this) {
			myIsInvalid = true;
			if (myIsApplyQueued) return;
			myIsApplyQueued = true;
		}
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				apply();
			}
		});
	}

	/**
	 * Saves and dispatches only when something was invalidated since the last apply().
	 */
	public void apply() {
		synchronized (this) {
			// Cleared first, so an invalidate() arriving after this point queues a new apply().
			myIsApplyQueued = false;
			if (!myIsInvalid) return;
			myIsInvalid = false;
			save();
		}
		// Dispatched outside the lock so listeners can read or change options without holding it.
		onChange.dispatch(null);
	}

	private void save() {
		try {
			// Groups owned by other managers are rewritten from their live state here; groups the
			// option classes edit are already in the tree.
			LocationInfoCollection.geti().writeJson(JsonUtil.requestEmptyNode(myJson, "locationInfo"));
			JSONObject units = JsonUtil.requestEmptyNode(myJson, "units");
			JsonUtil.setAttribute(units, "selectedId", UnitManager.geti().getUnitSystem().getId());
			UnitManager.geti().getUnitSystem(UnitManager.SYSTEM_CUSTOM).write(JsonUtil.requestEmptyNode(units, "custom"));
			// The location manager and the file are set only by load(); before that, save()
			// updates the tree in memory and nothing is written.
			if (myLocationManager != null) myLocationManager.writeJson(JsonUtil.requestEmptyNode(myJson, "locationManager"));
			if (myFile != null) JsonUtil.save(myFile, myJson);
		} catch (Exception e) {
			D.severe("Options.save(), " + e);
		}
	}

	@Override
	public synchronized String toString() {
		return JsonUtil.format(myJson);
	}
}
