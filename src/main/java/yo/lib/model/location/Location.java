/*
 * Tracks one viewed location whose id may be the "#home" alias, keeps its resolved collection key,
 * and ties the LocationInfo for that key to a LocationWeather. Changes from info, weather, home
 * switches and id switches are gathered into one pending LocationDelta that apply() dispatches as
 * a "change" event on onChange. Info and home-change events are re-queued on the thread controller
 * captured at construction, and dispose() nulls that controller, which the queued runnables read
 * as a disposed flag. The resolved id stays null until setLocationId() succeeds.
 */
package yo.lib.model.location;

import rs.lib.D;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public final class Location {
	/**
	 * Alias that resolveId() maps to the location manager's home id.
	 */
	public static String ID_HOME = "#home";
	public static String ID_GEO_LOCATION = "#geoLocation";

	public String name;

	/**
	 * Id as given by the caller, possibly "#home"; myResolvedId below is the key actually used in
	 * LocationInfoCollection.
	 */
	private String myLocationId;
	private String myResolvedId;
	private LocationManager myLocationManager;
	/**
	 * Captured from the constructing thread; null after dispose(), which isDisposed() and every
	 * queued runnable check.
	 */
	private IThreadController myThreadController;
	public LocationWeather weather;
	/**
	 * Dispatches "change" events carrying a LocationDelta.
	 */
	public Signal onChange;
	/**
	 * Pending changes: requestDelta() creates it lazily and apply() dispatches and clears it, so
	 * changes made between two apply() calls merge into one event.
	 */
	private LocationDelta myDelta;
	
	private EventListener onResolvedInfoChange = new EventListener() {
		public void onEvent(Event e) {
			LocationInfoDelta delta = (LocationInfoDelta)((DeltaEvent)e).delta;

			if (myThreadController != null) {
				myThreadController.queueEvent(new Runnable() {
					public void run() {
						// The runnable may run after dispose(), in which case it does nothing.
						if (myThreadController == null) return;
						onLocationInfoChange(delta);
					}
				});
			}
		}
	};

	
	/**
	 * If current location is geo location and geoLocation info gets changed, the resolved id is
	 * recomputed and the info change is forwarded.
	 */
	private EventListener onGeoLocationInfoChange = new EventListener() {
		public void onEvent(Event e) {
			if (isGeoLocation()) {
				String resolvedId = resolveId(myLocationId);
				LocationInfo li = LocationInfoCollection.geti().get(resolvedId);
				if (li != null) {
					LocationInfoDelta delta = (LocationInfoDelta)((DeltaEvent)e).delta;
					if (myThreadController != null) {
						myThreadController.queueEvent(new Runnable() {
							public void run() {
								if (myThreadController == null) return;
								onLocationInfoChange(delta);
							}
						});
					}
				}
			}
		}
	};

	
	private EventListener onWeatherChange = new EventListener() {

		public void onEvent(Event e) {
			LocationWeatherDelta delta = (LocationWeatherDelta)((DeltaEvent)e).delta;
			LocationDelta deltaAll = requestDelta(); 
			// A weather delta already pending is not merged with the new one; a fresh delta with
			// all=true replaces both.
			if (deltaAll.weather != null) {
				delta = new LocationWeatherDelta();
				delta.all = true;
			}
			deltaAll.weather = delta;

			apply();
		}
	};

	/**
	 * Guards updateHomeChangeListener() so onLocationManagerChange is added or removed only once
	 * per transition.
	 */
	private boolean myIsListeningHomeChange = false;
	
	/**
	 * Subscribes to the finish of a new METAR load task, if location info is available
	 */
	private EventListener onMetarTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event e) {
			NewTaskEvent ev = (NewTaskEvent)e;
			// Tasks are only followed while the current resolved id has info in the collection.
			LocationInfo li = LocationInfoCollection.geti().get(myResolvedId);
			if (li != null) {
				WeatherLoadTask metarTask = (WeatherLoadTask)ev.getTask();
				metarTask.onFinishSignal.add(onMetarTaskFinish);
			}
		}
	};
	
	/**
	 * Checks if  METAR has a newer version than the current info and if it has then 
	 * force update location info.
	 */
	private EventListener onMetarTaskFinish = new EventListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onEvent(Event e) {
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
			// Unsubscribes first, so each task holds this listener for one finish only.
			task.onFinishSignal.remove(onMetarTaskFinish);
			
			WeatherRequest r = task.getRequest();
			// Results for a location this object has since switched away from are ignored.
			if (r.locationId.equals(myResolvedId)) {
				handleMetarInfoInMainThread(task);
			}
		}
	};
	
	
	// Handle home location changes, if location is home
	private EventListener onLocationManagerChange = new EventListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onEvent(Event e) {
			final LocationManagerDelta delta = (LocationManagerDelta)((DeltaEvent)e).delta;
			// Only home or full manager changes can change what "#home" resolves to.
			if (delta.all || delta.home) {
				if (myThreadController == null) {
					D.severeStackTrace();
					return;
				}
				
				myThreadController.queueEvent(new Runnable() {
					public void run() {
						if (myThreadController == null) return; // may get disposed while event is in q
						// Resolution is redone because the home id may now point to another
						// location; nothing happens when it still resolves to the same key.
						String newResolvedId = resolveId(myLocationId);
						if (!RsUtil.equal(myResolvedId, newResolvedId)) {
							LocationInfo oldInfo = LocationInfoCollection.geti().get(myResolvedId);
							if (oldInfo != null) oldInfo.onChange.remove(onResolvedInfoChange);
							myResolvedId = newResolvedId;
							LocationInfo info = LocationInfoCollection.geti().get(newResolvedId); 
							// The new home must already be in the collection.
							if (info == null) throw new RuntimeException("info is null, id=" + myLocationId + ", resolvedId=" + newResolvedId);
							info.onChange.add(onResolvedInfoChange);
							weather.onLocationSwitch();
							weather.apply();
								
							// The dispatched delta carries home=true and all=true.
							myDelta = requestDelta();
							myDelta.home = true;
							myDelta.all = true;
							apply();
						}
					}
				});
					
			}
		}
	};
	
	private boolean myIsFun = true;
	
	/**
	 * Keeps onLocationManagerChange attached exactly while the id is "#home"; for example
	 * switching from "#home" to another id finds isHome false and the flag true, so the listener
	 * is removed.
	 */
	private void updateHomeChangeListener () {
		boolean isHome = ID_HOME.equals(myLocationId);
		if (isHome && myLocationManager == null) {
			D.severeStackTrace("myLocationManager is null");
			return;
		}
		if (myIsListeningHomeChange == isHome) return;
		myIsListeningHomeChange = isHome;
		if (isHome) {
			myLocationManager.onChange.add(onLocationManagerChange);
		} else {
			myLocationManager.onChange.remove(onLocationManagerChange);
		}
	}
	
	
	/**
	 * Must run on a thread that has a thread controller, otherwise it throws; onWeatherChange is
	 * attached only later, by setLocationId().
	 */
	public Location(LocationManager locationManager, String name) {
		super();
		myLocationManager = locationManager;
		this.name = name;

		myLocationManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);
		
		myThreadController = RsThreadManager.getCurrentThreadController();
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		
		weather = new LocationWeather(this);
		weather.current.metar.onNewTask.add(onMetarTaskLaunch);
		
		onChange = new Signal();
	}
	
	public void dispose () {
		if (myResolvedId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (info != null) {
				info.onChange.remove(onResolvedInfoChange);
				weather.onChange.remove(onWeatherChange);
			}
		}
		// Listeners come off before weather is disposed and nulled, and the controller is nulled
		// last, which marks the object disposed.
		weather.onChange.remove(onWeatherChange);
		weather.current.metar.onNewTask.remove(onMetarTaskLaunch);
		weather.dispose();
		weather = null;
		
		myLocationManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);
		
		if (myIsListeningHomeChange) {
			myLocationManager.onChange.remove(onLocationManagerChange);
		}
		
		myLocationManager = null;
		myThreadController = null;
	}
	
	/**
	 * A null id throws, an unchanged id does nothing, and an id with missing or incomplete info is
	 * logged and skipped, leaving the previous location in place.
	 */
	public void setLocationId(String value) {
		if (value == null) throw new RuntimeException("locationId is null");
		if (RsUtil.equal(myLocationId, value)) return;
		
		String newResolvedId = resolveId(value);
		LocationInfo newInfo = LocationInfoCollection.geti().get(newResolvedId);
		if (newInfo == null) {
			D.severe("Location.setId(), info missing for id=" + newResolvedId + ", skipped");
			return;
		}
		
		if (!newInfo.isComplete()) {
			D.severe("Location.setId(), info is incomplete, id=" + newResolvedId + ", skipped");
			return;
		}

		// Old subscriptions are dropped before the ids are replaced, so events for the previous
		// location stop reaching this object.
		if (myResolvedId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (info != null) {
				info.onChange.remove(onResolvedInfoChange);
				weather.onChange.remove(onWeatherChange);
			}
		}
		
		myLocationId = value;
		myResolvedId = newResolvedId;
		if (myResolvedId == null) throw new RuntimeException("resolvedId is null");
		
		updateHomeChangeListener();
		
		// update weather
		weather.onLocationSwitch();
		weather.apply();
		weather.onChange.add(onWeatherChange);

		newInfo.onChange.add(onResolvedInfoChange);
		
		// Ends with one event that has all=true and switched=true.
		myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;

		apply();
	}


	public String getLocationId() {
		return myLocationId;
	}
	
	public String getResolvedId() {
		return myResolvedId;
	}
	
	/**
	 * Reached from the queued runnables, so it runs on the controller thread.
	 */
	@SuppressWarnings("unused")
	private void onLocationInfoChange (final LocationInfoDelta delta) {
		requestDelta().info = delta != null;

		// weather listening is suspended so that info and weather changes are sent as one combined delta
		weather.onChange.remove(onWeatherChange);
		
		weather.onLocationInfoChange(delta);
		requestDelta().info = true;
		// The weather delta is read before weather.apply(), so it rides in the same event as the
		// info change.
		requestDelta().weather = weather.getDelta();
		weather.apply();
		
		weather.onChange.add(onWeatherChange);
		
		LocationInfo li = getInfo();
		// Throws when the resolved id has no info in the collection anymore.
		if (li == null) throw new RuntimeException("LocationInfo is null");
		apply();
	}

	/**
	 * Public, so callers can add flags; they are sent on the next apply(), not at once.
	 */
	public LocationDelta requestDelta() {
		if (myDelta == null)
			myDelta = new LocationDelta();
		return myDelta;
	}
	
	/**
	 * Failed or cancelled tasks, and a missing or empty digest at "location/digest", are ignored.
	 * Otherwise the digest is compared with the stored server digest, and on a mismatch a forced
	 * ServerLocationInfoLoadTask is started for that location.
	 */
	private static void handleMetarInfoInMainThread(WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		if(task.getError() != null || task.isCancelled()) return;
		String digest = JsonUtil.getAttribute(JsonUtil.getJson(task.getJson(), "location/digest"), "value");
		if(digest == null || "".equals(digest)) return;
		String locationId = request.locationId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = info.getServerInfo();
		// Throws when the stored info has no server part to compare against.
		if (serverInfo == null) throw new RuntimeException("serverInfo is null");
		boolean needLocationInfoUpdate = !serverInfo.getDigest().equals(digest);
		if (needLocationInfoUpdate && D.TRACE_DOWNLOAD_URLS) {
			D.p("Location.handleMetarInfoInMainThread(), needLocationInfoUpdate=true");
			D.p("digest=" + digest + ", this.digest=" + serverInfo.getDigest());
		}
		if(needLocationInfoUpdate) {
			ServerLocationInfoRequest sliRequest = new ServerLocationInfoRequest(locationId);
			sliRequest.setForceUpdate(true);
			new ServerLocationInfoLoadTask(sliRequest).start();
		}
	}

	
	/**
	 * myDelta is cleared before dispatch, so a listener that calls requestDelta() starts a new
	 * delta instead of changing the one being sent.
	 */
	private void apply() {
		if (myDelta != null) {
			Event e = new DeltaEvent("change", myDelta);
			myDelta = null;
			onChange.dispatch(e);
		}
	}

	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}
	
	public IThreadController getThreadController() {
		return myThreadController;
	}
	
	public boolean isDisposed() {
		return myThreadController == null;
	}
	

	// --------------------------------------------------------------------------------------------
	/// Location utilities
	// --------------------------------------------------------------------------------------------

	
	
	/**
	 * Convert locationId to resolve id. For example, "#home" can not be used as key in location
	 * collection. So, a particular location id will be returned for it.
	 */
	public String resolveId (String locationId) {
		// A null id resolves to null.
		if (locationId == null) return null;
		if (ID_HOME.equals(locationId)) {
			String homeId = null;
			if (myLocationManager != null)
				homeId = myLocationManager.getSafeHomeId();
			else
				D.severe("myLocationManager missing, default id returned");

			// With no manager or no home id, "#home" falls back to ID_NEW_YORK, for which
			// LocationConstants also builds NEW_YORK_INFO.
			if (homeId == null)	homeId = LocationConstants.ID_NEW_YORK;
			locationId = homeId;
		}
		
		// Every id, aliased or not, goes through LocationUtil.normalizeId.
		String resolvedId = LocationUtil.normalizeId(locationId); 

		return resolvedId;
	}
	
	public boolean isHome () {
		return RsUtil.equal(Location.ID_HOME, myLocationId);
	}
	
	
	/**
	 * Current location is home and geo location is enabled.
	 */
	public boolean isGeoLocation () {
		// Both conditions are required: being home with geo location turned off gives false.
		return RsUtil.equal(Location.ID_HOME, myLocationId) && myLocationManager.isGeoLocationEnabled();
	}
	
	public GeoLocationInfo getGeoLocationInfo () {
		return myLocationManager.getGeoLocationInfo();
	}

	// current
	public String getCurrentProviderId () {
		// Preference order: for "#home", the info's own provider when it has station info, else
		// the geo provider when geo location is on; then the geo provider whenever the id equals
		// the geo info's location id; and finally the info's provider. A null info gives null.
		String locationId = getLocationId();
		LocationInfo info = getInfo();
		if (info == null) return null;
		GeoLocationInfo gli = getGeoLocationInfo();
		
		if (RsUtil.equal(locationId, ID_HOME)) {
			if (info.getStationInfo() != null) {
				// location is station, info itself is complete
				return info.getCurrentProviderId();
			}
			else if (isGeoLocation()) {
				// location is home, provider id can be retrieved from geoLocationInfo
				String currentProviderId = gli.getCurrentProviderId();
				if (currentProviderId != null) return currentProviderId;
			}
		}
		// A null provider from the geo info falls through to the info's provider.
		if (gli != null && RsUtil.equal(locationId, gli.getLocationId())) {
			String currentProviderId = gli.getCurrentProviderId();
			if (currentProviderId != null) return currentProviderId;
		}
		
		// return current provider from info
		return info.getCurrentProviderId();
	}


	// forecast
	public String getForecastProviderId () {
		
		// special case - home, provider from geoLocationInfo
		if (RsUtil.equal(getLocationId(), ID_HOME)) {
			// Unlike getSeasonId(), this checks only for "#home", not whether geo location is
			// enabled.
			String forecastProviderId = getGeoLocationInfo().getForecastProviderId();
			if (forecastProviderId != null) {
				return forecastProviderId;
			}
		}
		
		return getInfo().getForecastProviderId();
	}
	
	// season
	public String getSeasonId () {
		// The geo season is used only when geo location is on, and only when it is non-null.
		if (isGeoLocation()) {
			String seasonId = getGeoLocationInfo().getSeasonId();
			if (seasonId != null) {
				return seasonId;
			}
		}
		
		return getInfo().getSeasonId();
	}
	
	public void setHaveFun (boolean b) {
		if (myIsFun == b) return;
		myIsFun = b;
		// Marks the whole pending delta as changed but does not dispatch it; the next apply()
		// sends it.
		requestDelta().all = true;
	}
	
	public boolean haveFun () {
		return myIsFun;
	}
	
	public LocationManager getLocationManager() {
		return myLocationManager;
	}
	
}
