/*
 * Holds the current weather for one Location. It builds WeatherRequests keyed by the location's
 * resolved id and the request id "current", and listens to three WeatherManager signals: new load
 * tasks, received weather and provider changes. Events that match this location are re-dispatched
 * on the location's thread controller as onNewTask or onChange. updateData copies the cached
 * response node, or a debug JSON when one is set, into myWeather and myWeatherLink. dispose must
 * be called to remove the listeners; it clears the updater and location later, on the main thread.
 */
package yo.lib.model.location.weather;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.thread.IThreadController;
import rs.lib.util.RsUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class MetarCurrentWeather {
	public Signal onChange;
	public Signal onNewTask;
	private Location myLocation;
	/**
	 * Passes on only tasks whose request matches this location's resolved id and "current", and
	 * returns quietly once dispose has cleared the location.
	 */
	public EventListener onLoadTaskLaunch = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (myLocation == null) return;
			final WeatherLoadTask task = (WeatherLoadTask)((NewTaskEvent)event).getTask();
			WeatherRequest request = task.getRequest();
			String locationId = request.locationId;
			String requestId = request.requestId;
			// Here the resolved id is read on the calling thread; onWeatherChange instead reads it
			// inside the queued runnable, at run time.
			final boolean isOwn = RsUtil.equal(locationId, getResolvedId()) && RsUtil.equal(requestId, "current");
			if (!isOwn) return;
			myLocation.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					NewTaskEvent e = new NewTaskEvent(task);
					onNewTask.dispatch(e);
				}
			});
		}
	};
	private Weather myWeather;
	private WeatherUpdater myAutoUpdater;
	/**
	 * Copied into every request that createLoadRequest builds; setRequestParams replaces the whole
	 * map.
	 */
	private Map<String, String> myRequestParams;
	/**
	 * Provider id of the last response read by updateData; it is only refreshed while no debug
	 * JSON is set.
	 */
	private String myLastResponseProviderId;
	private WeatherLink myWeatherLink;
	/**
	 * When non-null, updateData reads this instead of the WeatherManager cache and leaves the
	 * provider id and link untouched.
	 */
	private JSONObject myDebugJson;

	public MetarCurrentWeather(Location location) {
		myLocation = location;
		myWeather = new Weather();
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater();
		myAutoUpdater.name = "current/" + myLocation.name;
		myRequestParams = new HashMap<String, String>();
		// Registers three WeatherManager listeners; dispose removes exactly these three.
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		onChange = new Signal();
		onNewTask = new Signal();
	}
	
	public void dispose() {
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		// The listeners are removed at once, but the updater and location are cleared only when
		// the main thread runs this queued runnable.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
			}
		});
	}
	
	private EventListener onWeatherChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			WeatherManagerEvent e = (WeatherManagerEvent)event;
			final String locationId = e.getLocationId();
			final String requestId = e.getRequestId();
			// Unlike onLoadTaskLaunch, this listener throws when it fires after the location was
			// cleared, rather than returning.
			if (myLocation == null) throw new RuntimeException("myLocation is null");
			if (myLocation.isDisposed()) return;
			myLocation.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					boolean isOwn = RsUtil.equal(locationId, getResolvedId()) && RsUtil.equal(requestId, "current");
					if (!isOwn) return;
					updateData();
					DeltaEvent de = new DeltaEvent("change", new Object());
					onChange.dispatch(de);
				}
			});
		}
	};
	
	/**
	 * Rebuilds the auto-updater request and refreshes data from the cache. It then posts the ICAO
	 * check with the resolved id captured now, so a later id change does not affect that check.
	 */
	public void onLocationChange() {
		myAutoUpdater.setRequest(createLoadRequest());
		updateData();
		final String resolvedId = getResolvedId();
		RsSystemContext.geti().getHandler().post(new Runnable() {
			@Override
			public void run() {
				handleIcaoChangeInMainThread(resolvedId);
			}
		});
	}
	
	/**
	 * ofTheClock becomes the request's forceUpdate flag, and the local cache is always bypassed.
	 * Nothing happens while no YoServer instance exists.
	 */
	public void reload(boolean ofTheClock) {
		if (YoServer.geti() == null) return;
		final WeatherRequest request = createLoadRequest();
		request.setIgnoreLocalCache(true);
		request.setForceUpdate(ofTheClock);
		RsSystemContext.geti().getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Skips the load while a "current" load for the same location is running, so
				// repeated calls do not stack up duplicate tasks.
				if (!WeatherManager.geti().isLoading(request.locationId, "current")) {
					WeatherLoadTask task = new WeatherLoadTask(request);
					task.setName(task.getName() + ", from MetarCurrentWeather.post()");
					task.setForce(request.getForceUpdate());
					task.start();
				}
			}
		});
	}
	
	/**
	 * Throws when the location has no resolved id. The "icao" from LocationInfo is added after the
	 * copied params, so it overrides any "icao" passed in through setRequestParams. stationId
	 * stays null when there is no LocationInfo or no station info.
	 */
	public WeatherRequest createLoadRequest() {
		String id = getResolvedId();
		if (id == null) throw new RuntimeException("id is null");
		WeatherRequest result = new WeatherRequest(id, "current");
		result.params = new HashMap<String, String>();
		result.params.putAll(myRequestParams);
		String providerId = getProviderId();
		result.providerId = providerId;		
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info != null) {
			StationInfo stationInfo = info.getStationInfo();
			result.stationId = stationInfo != null ? stationInfo.getId() : null;
			String icao = info.getIcao();
			if (icao != null) result.params.put("icao", icao);
		}
		return result;
	}
	
	public String getProviderId() {
		// A provider set on the location wins; otherwise the global provider is used.
		String result = myLocation.getCurrentProviderId();
		return result == null ? WeatherManager.geti().getCurrentProviderId() : result;
	}
	
	private EventListener onGlobalProviderChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			IThreadController mainThread = myLocation.getThreadController();
			// With no thread controller the provider change is logged and dropped, not retried.
			if (mainThread == null) {
				D.severeStackTrace("threadController is null, skipped");
				return;
			}
			mainThread.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Acts only once the location has an id: it rebuilds the request, refreshes
					// the data, starts a non-forced reload and then signals the change.
					if (myLocation.getLocationId() != null) {
						myAutoUpdater.setRequest(createLoadRequest());
						updateData();
						reload(false);
						DeltaEvent event = new DeltaEvent("change", new Object());
						onChange.dispatch(event);
					}
				}
			});				
		}
		
	};
	
	private void updateData() {
		JSONObject json = myDebugJson;
		if (json == null) {
			// Holds the WeatherManager instance's monitor while reading the node, provider id and
			// link, so all three come from one read.
			synchronized (WeatherManager.geti()) {
				String resolvedId = getResolvedId();
				json = WeatherManager.geti().getRequestNode(resolvedId, "current", false);
				myLastResponseProviderId = JsonUtil.getAttribute(JsonUtil.getJson(json, "provider"), "id");
				JSONObject linkJson = JsonUtil.getJson(json, "link");
				myWeatherLink.readJson(linkJson);
			}
		}
		// Runs for both the cached node and the debug JSON.
		myWeather.reflectJson(json);
		myWeather.apply();
	}
	
	/**
	 * Passing null makes updateData read the cached response again.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		updateData();
	}
	
	
	/**
	 * Compares the station's icao_id in the cached response with the ICAO stored in the server
	 * info, and stores and applies the new one when they differ. For example, a stored null and a
	 * response value "ABCD" count as a change. It returns quietly when auto-update is off or any
	 * node is missing; only a missing LocationInfo is logged.
	 */
	private void handleIcaoChangeInMainThread(String resolvedId) {
		if (myLocation == null) return;
		if (D.NO_WEATHER_AUTO_UPDATE) return;
		JSONObject json = WeatherManager.geti().getRequestNode(resolvedId, "current", false);
		if (json == null) return;
		json = JsonUtil.getJson(json, "station");
		if (json == null) return;
		String icao = JsonUtil.getAttribute(json, "icao_id");
		if (icao == null) return;
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) {
			D.severe("checkIcaoChange(), myLocation.info missing");
			return;
		}
		String newIcao = info.getServerInfo().getIcao();
		boolean isIcaoChanged = newIcao == null || !newIcao.equals(icao);
		if (!isIcaoChanged) return;
		info.getServerInfo().setIcao(icao);
		info.apply();
	}
	
	
	public Weather getWeather() {
		return myWeather;
	}
	
	public Date getUpdateTime() {
		return myWeather.updateTime.value;
	}
	
	private String getResolvedId() {
		return myLocation.getResolvedId();
	}	

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	/**
	 * Stores the map reference itself, so later changes by the caller reach future requests; the
	 * auto-updater request is rebuilt at once.
	 */
	public void setRequestParams(Map<String, String> value) {
		myRequestParams = value;
		myAutoUpdater.setRequest(createLoadRequest());
	}
	
	public String getDataProviderId() {
		return myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}
	
	@Override
	public String toString() {
		return myWeather.toString();
	}
	
}
