/*
 * Keeps downloaded weather responses in one JSON tree, laid out as locations/<normalized
 * id>/weather/<request id>, and stores it in the file at path. load() reads that file and installs
 * it through setJson, which holds a save lock so that validation does not write it straight back.
 * update() stores a finished WeatherLoadTask's result or error in the tree and invalidates it;
 * when the data is validated, doValidate saves it by starting a JsonDiskSaveTask. The first
 * "current" response also adjusts the process-wide GMT correction.
 */
package yo.lib.model.weather;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.json.JsonData;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;

public class WeatherCache extends JsonData {
	/**
	 * Static, so it is shared by every cache: only the first "current" response with a JSON body
	 * is used for the GMT check.
	 */
	private static boolean ourLocalGmtCorrectionUpdated = false;
	public String path = null;
	public Signal onOutOfMemoryError = new Signal();
	/**
	 * True only while setJson runs, so doValidate skips saving data that was just read from disk.
	 */
	private boolean mySaveLock;
	
	public WeatherCache () {
		myJson = new JSONObject();
	}
	
	@Override
	protected void doValidate() {
		super.doValidate();
		if (mySaveLock) return;
		save();
	}

	private void save () {
		if (path == null) {
			D.severe("WeatherCache.save(), path missing, skipped");
			return;			
		}
		JsonDiskSaveTask task = new JsonDiskSaveTask(path, myJson);
		try {
			task.start();
		}
		catch (OutOfMemoryError error) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					WeatherCache.this.onOutOfMemoryError.dispatch(null);
				}
			});
		}
	}

	@Override
	public void setJson (JSONObject json) {
		mySaveLock = true;
		super.setJson(json);
		mySaveLock = false;
		// Runs after the lock is cleared, so the manager sees the loaded tree.
		WeatherManager.geti().onWeatherCacheLoad();
	}

	/**
	 * Returns null on success and also when the file does not exist, which leaves the cache empty.
	 * Read failures and parse failures both give the same "XML load error".
	 */
	public Error load () {
		if (path == null) {
			D.severe("WeatherCache.load(), path missing, skipped");
			return new Error("path missing");
		}
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		JSONObject json = null;
		try {
			json = JsonUtil.load(file);
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		if (json == null) {
			return new Error("XML load error");
		}
		
		setJson(json);
		apply();
		
		return null;
	}
	
	public void update (WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		JSONObject json = task.getJson();
		
		// The JSON is null when the download failed; updateLocalGmtCorrection checks for null
		// itself.
		if (json != null) updateServerLocationInfo(request, json);
		if (RsUtil.equal("current", requestId)) {
			updateLocalGmtCorrection(json);
		}
				
		try {
			JSONObject node = null;
			Exception error = task.getError();
			// On error, the existing request node is kept (created if missing) and gets an "error"
			// child, so cached weather stays. On success, the node is replaced by a deep copy of
			// the "weather" object.
			if (error != null) {
				node = getRequestNode(locationId, requestId, true);
				node.put("error", createErrorNode(error));
			}
			else {
				JSONObject weather = JsonUtil.getJson(json, "weather");
				node = JsonUtil.deepClone(weather);
				node.put("nextUpdateSec", json.getString("nextUpdateSec"));
				// The node is stored before the later puts, so they change the stored object. The
				// early return below leaves it without headers, provider, download time or
				// noCache, and relies on setNode's invalidate.
				setNode(locationId, requestId, node);
				JSONObject headers = JsonUtil.getJson(json, "httpHeaders");
				if (headers == null) {
					D.severe("WeatherCache.this.fillResponse(), httpHeaders missing");
					return;
				}
				node.put("httpHeaders", JsonUtil.deepClone(headers));
			}
			node.put("providerId", request.providerId);
			if (request.stationId != null) {
				node.put("stationId", request.stationId);
			}
			node.put("downloadTime", TimeUtil.formatIsoDateAndTime(TimeUtil.createGmt(), Float.NaN));
			// remove the no-cache flag for this weather node
			node.remove("noCache");
			// The node carries noCache only when this request had a no_cache param, and holds that
			// exact value.
			String noCacheParamValue = request.params.get("no_cache");
			if (noCacheParamValue != null) {
				node.put("noCache", noCacheParamValue);
			}
		} catch (JSONException e) {
			D.severe(e);
		}
				
		invalidate();
	}
	
	/**
	 * Normalizes the id, creates the location and weather objects as needed, and replaces the
	 * whole entry under key.
	 */
	public void setNode (String id, String key, JSONObject newNode) {
		id = LocationUtil.normalizeId(id);
		JSONObject locationNode = getLocationNode(id, true);
		JSONObject weatherNode = JsonUtil.getJson(locationNode, "weather", true);
		try {
			weatherNode.put(key, newNode);
		} catch (JSONException e) {
			D.severe(e);
		}
		invalidate();
	}

	/**
	 * The provider id comes from weather/provider. A "current" request also takes the station from
	 * the response, but only when the request named no station. The location is re-applied with a
	 * server delta only if this left serverInfo invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject json) {
		String locationId = request.locationId;
		String requestId = request.requestId;
		LocationInfoCollection infos = LocationInfoCollection.geti();
		LocationInfo info = infos.get(locationId);
		if (info == null) {
			D.severeStackTrace("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		JSONObject providerNode = JsonUtil.getJson(json, "weather/provider");
        String providerId = JsonUtil.getAttribute(providerNode, "id");
        if (RsUtil.equal("current", requestId)) {
			serverInfo.setCurrentProviderId(providerId);
            if (request.stationId == null) {
                serverInfo.setStationInfo(StationInfo.fromJson(JsonUtil.getJson(json, "weather/station")));
            }
        } else if (RsUtil.equal("forecast", requestId)) {
			serverInfo.setForecastProviderId(providerId);
		}
		if (serverInfo.isInvalid()) {
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}


	private JSONObject createErrorNode (Exception e) throws JSONException {
		String id = e.getClass().getName();
		String message = e.getMessage();
		JSONObject node = new JSONObject();
		node.put("id", id);
		node.put("message", message);
		return node;
	}

	/**
	 * The id is normalized inside getLocationNode. With forceCreate false, what comes back for
	 * missing levels depends on JsonUtil.getChild.
	 */
	public JSONObject getRequestNode (String id, String key, boolean forceCreate) {
		JSONObject locationNode = getLocationNode(id, forceCreate);
		JSONObject weatherNode = (JSONObject)JsonUtil.getChild(locationNode, "weather", forceCreate);
		JSONObject requestNode = (JSONObject)JsonUtil.getChild(weatherNode, key, forceCreate);
		return requestNode;
	}
	
	private JSONObject getLocationNode (String id, boolean forceCreate) {
		id = LocationUtil.normalizeId(id);
		JSONObject locationsNode = JsonUtil.getJson(myJson, "locations", forceCreate);
		return (JSONObject)JsonUtil.getChild(locationsNode, id, forceCreate);
	}
	
	@Override
	public JSONObject getJson () {
		return myJson;
	}

	/**
	 * Ids are removed as given, without normalization. Any non-empty list invalidates, even when
	 * there is no "locations" object.
	 */
	public void purgeLocations (ArrayList<String> ids) {
		JSONObject list = JsonUtil.getJson(myJson, "locations");
		boolean invalidated = false;
		for (String id: ids) {
			if (list != null) list.remove(id);
			invalidated = true;
		}
		if (invalidated) {
			invalidate();
		}
	}
	private void updateLocalGmtCorrection (JSONObject object) {
		if (object == null) return;
		if (WeatherCache.ourLocalGmtCorrectionUpdated) return;
		// Set before parsing, so a missing or unparsable serverTime still blocks any later
		// attempt.
		WeatherCache.ourLocalGmtCorrectionUpdated = true;
		Date serverTime = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(object, "serverTime"));
		if (serverTime != null) {
			Date localTime = new Date();
			// Shifts the current instant by the zone offset (minutes times 60000 ms) to give the
			// value logged as localGmt.
			localTime.setTime(localTime.getTime() + 60000L * localTime.getTimezoneOffset());
			int delta = (int)(TimeUtil.getMinuteCount(serverTime) - TimeUtil.getMinuteCount(localTime));
			// round to the nearest half hour
			delta = Math.round(delta/30f) * 30;
			int gmtCorrectionMinutes = delta;
			// gmtCorrectionMinutes equals delta, so the correction changes only when the rounded
			// gap differs from the current one.
			if (TimeUtil.getLocalGmtCorrectionMinutes() != gmtCorrectionMinutes) {
				D.severe("Significant GMT difference between this computer and YoWindow server.\n"
						+ "delta: " + delta +" min, gmt correction: " + gmtCorrectionMinutes + " min\n"
						+ "serverGmt=" + serverTime + "\n"
						+ "localGmt=" + localTime);
				TimeUtil.setLocalGmtCorrectionMinutes(delta);
			}
		}
	}

}
