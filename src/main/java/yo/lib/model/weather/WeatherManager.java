/*
 * A lazily created singleton that ties weather loading to the cache. A WeatherLoadTask reports
 * itself through onLoadTaskLaunch, which lists and announces it, and later through
 * onWeatherLoadFinish, which unlists it, writes its result into the WeatherCache and announces the
 * received weather. The task list and cache access are guarded by this object's monitor, while
 * signals are dispatched after the lock is released. Provider ids are plain fields whose setters
 * dispatch onProviderChange only when the value really changes.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.NewTaskEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationConstants;

/**
 * Process-wide weather hub: holds the WeatherCache, the running load tasks and the chosen providers.
 * Signals are dispatched on the main thread: onNewTask (NewTaskEvent of a WeatherLoadTask),
 * onWeatherReceived (WeatherManagerEvent) and onProviderChange.
 */
public class WeatherManager {
	private static WeatherManager ourInstance;

	public Signal onNewTask = new Signal();
	public Signal onWeatherReceived = new Signal();
	public Signal onProviderChange = new Signal();

	private WeatherCache myCache;
	private ArrayList<WeatherLoadTask> myLoadTasks = new ArrayList<WeatherLoadTask>();
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String myUsaForecastProviderId;

	/**
	 * Synchronized so two threads cannot create two instances; the cache is attached here, right
	 * after construction.
	 */
	public static synchronized WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
			ourInstance.myCache = new WeatherCache();
		}
		return ourInstance;
	}

	public static String getProviderName(String providerId) {
		// A null or empty id means the default provider, whose name comes from the locale; unknown
		// ids are returned unchanged.
		if (providerId == null || "".equals(providerId)) return RsLocale.get("Default");
		if ("metar".equals(providerId)) return "METAR";
		if ("owm".equals(providerId)) return "OpenWeatherMap";
		if ("wunderground".equals(providerId)) return "Weather Underground";
		if ("yrno".equals(providerId)) return "MET Norway";
		if ("nws".equals(providerId)) return "NWS";
		return providerId;
	}

	public WeatherCache getCache() {
		return myCache;
	}

	public synchronized JSONObject getRequestNode(String locationId, String requestId, boolean create) {
		return myCache.getRequestNode(locationId, requestId, create);
	}

	public synchronized WeatherLoadTask findLoadTask(String locationId, String requestId) {
		for (WeatherLoadTask task : myLoadTasks) {
			// Matches on both location id and request id with a null-tolerant comparison; the
			// first match wins.
			if (RsUtil.equal(task.getRequest().locationId, locationId) && RsUtil.equal(task.getRequest().requestId, requestId)) return task;
		}
		return null;
	}

	/**
	 * Not synchronized itself, but findLoadTask takes the lock.
	 */
	public boolean isLoading(String locationId, String requestId) {
		return findLoadTask(locationId, requestId) != null;
	}

	public synchronized boolean needWeatherUpdate(String locationId, String requestId) {
		// A missing node, an error node, or a node past its nextUpdateSec all count as needing an
		// update.
		return RequestNodeAccess.isExpired(getRequestNode(locationId, requestId, false), TimeUtil.createGmt());
	}

	public void onLoadTaskLaunch(WeatherLoadTask task) {
		// The task is listed under the lock, but onNewTask is dispatched outside it, so listeners
		// run without this object's lock held.
		synchronized (this) {
			myLoadTasks.add(task);
		}
		onNewTask.dispatch(new NewTaskEvent(task));
	}

	/**
	 * A cancelled load leaves the cache as it was; a finished one, even with an error, is stored.
	 */
	public void onWeatherLoadFinish(WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		synchronized (this) {
			myLoadTasks.remove(task);
			// Only a cancelled task with no error is dropped silently, with no cache write and no
			// onWeatherReceived; a cancelled task that has an error still goes to the cache.
			if (task.isCancelled() && task.getError() == null) return;
			myCache.update(task);
		}
		// Dispatched outside the lock, once for each stored task, including tasks that ended with
		// an error.
		onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", request.locationId, request.requestId));
	}

	/**
	 * Every location and request in the loaded cache is announced as received.
	 */
	public void onWeatherCacheLoad() {
		// Walks locations/<id>/weather/<requestId> in the cache JSON; locations with no weather
		// node are skipped, and nothing happens if there is no locations node.
		JSONObject locations = JsonUtil.getJson(myCache.getJson(), "locations");
		if (locations == null) return;
		Iterator<String> ids = locations.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			JSONObject weather = JsonUtil.getJson(locations.optJSONObject(id), "weather");
			if (weather == null) continue;
			Iterator<String> requests = weather.keys();
			while (requests.hasNext()) {
				onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", id, requests.next()));
			}
		}
	}

	/**
	 * null means the server's default provider.
	 */
	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		// Equal values, nulls included, send no signal; the signal itself carries no event.
		if (RsUtil.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		onProviderChange.dispatch(null);
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (RsUtil.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		onProviderChange.dispatch(null);
	}

	public void setUsaForecastProviderId(String value) {
		if (RsUtil.equal(myUsaForecastProviderId, value)) return;
		myUsaForecastProviderId = value;
		onProviderChange.dispatch(null);
	}

	/**
	 * A location in the USA gets the USA forecast provider when one is chosen.
	 */
	public String resolveForecastProviderId(String locationId, String providerId) {
		// With no USA provider chosen, the given id is passed through. Otherwise the country id
		// from LocationInfoCollection decides, and an unknown location keeps the given provider.
		if (myUsaForecastProviderId == null) return providerId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null && LocationConstants.ID_GN_US.equals(info.getCountryId())) return myUsaForecastProviderId;
		return providerId;
	}
}
