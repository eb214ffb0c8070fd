/*
 * Holds one location's forecast as an ordered, linked list of WeatherPoint intervals read from the
 * "forecast" JSON node that WeatherManager keeps, and answers lookups by GMT time. WeatherManager
 * signals for new tasks, received weather and provider changes are re-queued onto the location's
 * thread controller and filtered by resolved location id and the "forecast" request id. updateData
 * clears all derived state, reads the node, builds an hour grid that maps each hour from the first
 * point's start to a point index, and arms a one-shot expiration timer. Point objects come from a
 * pool whose tail index restarts at zero on each rebuild. After dispose, the weather-received and
 * provider-change handlers see the null timer and return early.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.IThreadController;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	public String error;

	public ArrayList<WeatherPoint> forecastPoints;
	public JSONObject myDebugJson;

	/**
	 * Forecast age in seconds after which the forecast is considered expired.
	 */
	private static final long EXPIRATION_AGE_SEC = 50400;
	private Location myLocation;
	private Object myData;
	private Date myFinishTime;
	private Date myUpdateTime;
	private String myUserPageUrl;
	private String myLastResponseProviderId;
	private WeatherLink myWeatherLink;
	private boolean myIsAutoUpdate;
	/**
	 * Is current weather expired? After some expiration period weather should be reloaded.
	 */
	private boolean myIsExpired;
	/**
	 * Extra parameters added to each load request.
	 */
	private Map<String, String> myRequestParams;
	private Timer myExpirationTimer;
	private YoNumber myTempYoNumber;
	
	private WeatherUpdater myAutoUpdater;
	/**
	 * One entry per hour from the first point's start hour, each holding the forecastPoints index
	 * of the point covering that hour; null until a non-empty forecast has been read.
	 */
	private List<Long> myHourGrid;
	/**
	 * The current index in the myForecastPointCache list. It will reset when forecast info is updated.
	 */
	public int myForecastPointCacheTail;
	/**
	 * Pool of WeatherPoint objects reused across rebuilds, so a point handed out before updateData
	 * may be overwritten with new data by the next rebuild.
	 */
	public ArrayList<WeatherPoint> myForecastPointCache;
	
	public Signal onChange;
	public Signal onNewTask;
	private DateRange myTimeRange;

	public EventListener onLocationInfoReady = new EventListener() {
		public void onEvent(Event event) {
		}
	};

	public ForecastWeather(Location location) {
		myData = null;
		myIsAutoUpdate = false;
		myIsExpired = false;
		myTempYoNumber = new YoNumber();
		myLocation = location;
		forecastPoints = new ArrayList<WeatherPoint>();
		myForecastPointCache = new ArrayList<WeatherPoint>();
		myAutoUpdater = new WeatherUpdater();
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myRequestParams = new HashMap<String, String>();
		myWeatherLink = new WeatherLink();
		// These WeatherManager subscriptions live until dispose removes them.
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.add(onWeatherReceived);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		// The one-second delay is only a starting value; updateExpired sets the real delay before
		// each start.
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.onTick.add(tickExpired);
		onChange = new Signal();
		onNewTask = new Signal();
	}
	
	public void onLocationChange () {
		myAutoUpdater.setRequest(createLoadRequest());
		updateData();
	}

	public void dispose() {
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.remove(onWeatherReceived);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		myExpirationTimer.onTick.remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;
		forecastPoints = null;
		myForecastPointCache = null;
		myRequestParams = null;
		// The updater is disposed on the main thread, the same thread setAutoUpdate uses to drive
		// it.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
			}	
		});
	}

	/**
	 * Loads forecast from server
	 */
	public void reload(boolean forceUpdate) {
		// Without a YoServer instance nothing is loaded.
		if (YoServer.geti() == null) return;
		final WeatherRequest request = createLoadRequest();
		// A reload always bypasses the local cache; forceUpdate only decides whether the load task
		// itself is forced.
		request.setIgnoreLocalCache(true);
		request.setForceUpdate(forceUpdate);
		RsSystemContext.geti().getHandler().post(new Runnable() {
			public void run() {
				// Checked when the posted runnable runs, so a forecast load already in progress
				// for this location suppresses a duplicate task.
				if (WeatherManager.geti().isLoading(getResolvedId(), "forecast")) return;
				WeatherLoadTask task = new WeatherLoadTask(request);
				task.setForce(request.getForceUpdate());
				task.start();
			}
		});
	}

	private EventListener onLoadTaskLaunch = new EventListener() {
		
		public void onEvent(Event event) {
			// Every task WeatherManager announces reaches here; it is forwarded on the location's
			// thread only when its location id matches this location's resolved id and its request
			// id is "forecast".
			final WeatherLoadTask forecastTask = (WeatherLoadTask)((NewTaskEvent)event).getTask();
			final WeatherRequest request = forecastTask.getRequest();
			final String resolvedId = request.locationId;
			final String requestId = request.requestId;
			IThreadController threadController = myLocation.getThreadController();
			threadController.queueEvent(new Runnable() {
				public void run() {
					ThreadSwitchTask task = new ThreadSwitchTask(forecastTask);
					boolean accept = getResolvedId() != null && RsUtil.equal(resolvedId, getResolvedId()) && requestId.equals("forecast");
					if (!accept) return;
					NewTaskEvent e = new NewTaskEvent(task);
					onNewTask.dispatch(e);
				}
			});
		}
	};
	
	public WeatherRequest createLoadRequest() {
		String id = getResolvedId();
		// Callers must only build requests once the location has a resolved id.
		if (id == null) throw new RuntimeException("id is null");
		WeatherRequest result = new WeatherRequest(id, "forecast");
		result.params = new HashMap<String, String>();
		// Entries are copied into a fresh map, so later edits of the request map do not touch
		// myRequestParams; myRequestParams must not be null here.
		result.params.putAll(myRequestParams);
		String providerId = getProviderId();
		// A provider is set only when the location or the manager supplies one.
		if (providerId != null) result.providerId = providerId;
		return result;
	}
	
	private EventListener onWeatherReceived = new EventListener() {
		
		public void onEvent(final Event event) {
			final WeatherManagerEvent e = (WeatherManagerEvent)event;
			final String locationId = e.getLocationId();
			final String requestId = e.getRequestId();
			
			// Events without both ids cannot be matched to a location and are ignored.
			if (locationId == null || requestId == null) return;
			
			IThreadController tc = myLocation.getThreadController();
			if (tc == null) {
				D.severeStackTrace("threadController is null, skipped");
			}
			else {
				tc.queueEvent(new Runnable() {
					public void run() {
						// The queued run can arrive after dispose, which nulls the timer.
						if (myExpirationTimer == null) return;
						String currentId = getResolvedId();
						// Weather for other locations or other request kinds is ignored.
						if (!locationId.equals(currentId) || !requestId.equals("forecast")) return;
						updateData();
						DeltaEvent e = new DeltaEvent("change", new Object());
						onChange.dispatch(e);
					}
				});
			}
		}
	};
	
	private EventListener onGlobalProviderChange = new EventListener() {
		public void onEvent(Event event) {
			IThreadController tc = myLocation.getThreadController();
			if (tc == null) {
				D.severeStackTrace("threadController is null, skipped");
			}
			else {
				tc.queueEvent(new Runnable() {
					public void run() {
						if (myExpirationTimer == null) return;
						// With no location id yet, createLoadRequest would throw, so nothing is
						// done.
						if (myLocation.getLocationId() == null) return;
						// The updater's request is rebuilt first so it carries the new provider,
						// then cached data is shown and a non-forced reload is started.
						myAutoUpdater.setRequest(createLoadRequest());
						updateData();					
						reload(false);
						DeltaEvent e = new DeltaEvent("change", new Object());
						onChange.dispatch(e);
					}
				});
			}
		}
	};
	
	/**
	 * Example: data updated 10 hours ago gives asec 36000, dt (50400 - 36000) * 1000 = 14,400,000
	 * ms, and the timer fires after 14,401,000 ms; data 15 hours old gives a negative dt and is
	 * marked expired at once.
	 */
	private void updateExpired() {
		// Resetting first dispatches a change if the forecast was expired, and stops any timer
		// left from the previous data.
		setExpired(false);
		myExpirationTimer.stop();
		Date d = this.getUpdateTime();
		if (d == null) return;
		Date tg = TimeUtil.createGmt();
		long asec = (long) ((tg.getTime() - d.getTime()) / 1000f);
		// An update time in the future leaves the forecast not expired and no timer running.
		if(asec < 0) {
			return; //unreliable
		}
		long dt = EXPIRATION_AGE_SEC - asec;
		dt *= 1000;
		if(dt < 0) {
			setExpired(true);
		}
		else {
			myExpirationTimer.setDelay(dt + 1000);
			myExpirationTimer.setRepeatCount(1);
			myExpirationTimer.start();
		}
	}
	
	/**
	 * A change is dispatched only when the flag actually flips.
	 */
	public void setExpired(boolean b) {
		if(myIsExpired != b) {
			myIsExpired = b;
			DeltaEvent e = new DeltaEvent("change", new Object());
			onChange.dispatch(e);
		}
	}
	
	private EventListener tickExpired = new EventListener() {
		public void onEvent(Event event) {
			setExpired(true);
		}
	};

	public boolean isExpired() {
		return myIsExpired;
	}
	
	/**
	 * Every derived field is cleared before reading, so a missing node or resolved id leaves an
	 * empty forecast with no time range and no grid.
	 */
	private void updateData() {
		myData = null;
		error = null;
		myHourGrid = null;
		myTimeRange = null;
		myFinishTime = null;
		// A new list is assigned rather than cleared, so a list held by a caller keeps its size,
		// though its point objects may be reused.
		forecastPoints = new ArrayList<WeatherPoint>();
		// Restarting the pool tail makes the rebuild reuse pooled points from the first one.
		myForecastPointCacheTail = 0;
		String id = getResolvedId();
		if (id == null) return;
		JSONObject node = null;

		// A debug JSON set by setDebugJson takes precedence over the manager's data.
		if (myDebugJson != null) { // to test debug JSON from server 
			node = myDebugJson;
			readForecastNode(node);
		}
		else {
			// The manager instance is locked while its node is read and parsed.
			synchronized (WeatherManager.geti()) {
				node = WeatherManager.geti().getRequestNode(id, "forecast", false);
				if (node != null) readForecastNode(node);
			}
		}
		// Without a node the expiration flag and any running timer are left as they were.
		if (node != null) {
			buildHourGrid();
			updateExpired();
		}
		
	}
	
	/**
	 * An "error" id is recorded but parsing continues, so an error and points can both be present.
	 */
	private void readForecastNode (JSONObject node) {
		JSONObject errorNode = JsonUtil.getJson(node, "error", false);		
		if(errorNode != null) {
			error = JsonUtil.getAttribute(errorNode, "id");
		}
		String providerId = JsonUtil.getAttribute(JsonUtil.getJson(node, "provider"), "id");
		myLastResponseProviderId = providerId;
		JSONObject linkNode = JsonUtil.getJson(node, "link");
		myWeatherLink.readJson(linkNode);
		myUserPageUrl = JsonUtil.getAttribute(JsonUtil.getJson(node, "link"), "url");
		myUpdateTime = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(JsonUtil.getJson(node, "updateTime"), "value"));
	
		JSONObject intervalsNode = JsonUtil.getJson(node, "intervals", false);
		JSONArray a = JsonUtil.getArray(intervalsNode, "interval", false);
		// With no interval array the forecast stays empty and myTimeRange stays null.
		if(a == null) return;
		System.currentTimeMillis();
		int n = a.length();
		WeatherPoint point0 = null;
		WeatherPoint prev = null;
		JSONObject intervalNode = null;
		for(int i=0; i<n; i++) {
			try {
				intervalNode = (JSONObject)a.get(i);
			}
			catch (JSONException e) {
				D.severe(e);
				// If an entry cannot be read, parsing stops and the points read so far are kept.
				break;
			}
			
			String unknown = JsonUtil.getAttribute(intervalNode, "unknown");
				
			// Intervals carrying an "unknown" attribute are skipped, so the previous point's end
			// stretches to the next known start.
			if(unknown == null) {
				WeatherPoint point = requestForecastPointFromNode(intervalNode);
				if(prev != null) {
					// Each point ends where the next kept point starts, and is linked to it for
					// interpolation.
					prev.setEnd(TimeUtil.clone(point.getStart()));
					prev.setNext(point);
					if(point0 == null) {
						point0 = prev;
					}
				}
				forecastPoints.add(point);
				prev = point;
			}
		}
		if(D.debug) {
		}
		// intervalNode is the last array entry even if it was skipped as unknown, so the last kept
		// point ends at that entry's "finish".
		if(intervalNode != null && prev != null) {
			prev.setEnd(TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(intervalNode, "finish")));
			WeatherPoint pi = forecastPoints.get(0);
			if(pi.getStart() == null || prev.getEnd() == null) {
				D.severe("ForecastWeather.updateData(), start or end time is missing");
			}
			else {
				// The range runs from the first point's start to the last point's end; the dates
				// are cloned so the range does not share them with the points.
				myTimeRange = new DateRange(TimeUtil.clone(pi.getStart()), TimeUtil.clone(prev.getEnd()));
				myFinishTime = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(intervalsNode, "finish"));
			}
		}
	}
	
	/**
	 * Example: point 0 covering 10:00–13:00 and point 1 covering 13:00–14:00 give the grid [0, 0,
	 * 0, 1].
	 */
	private void buildHourGrid () {
		int forecastPointCount = forecastPoints.size();
		if (forecastPointCount == 0) return;
		myHourGrid = new ArrayList<Long>();

		long gridStartHourIndex = TimeUtil.getHourCount(forecastPoints.get(0).getStart());
		
		// More than 500 points throws instead of building the grid.
		if(forecastPointCount > 500 || forecastPointCount < 0) {
			throw new RuntimeException("forecastPointCount is too big, value="+forecastPointCount);
		}
		
		for (int n = 0; n < forecastPointCount; n++) {
			WeatherPoint wp = forecastPoints.get(n);
			Date from = wp.getStart();
			// When D.beta is set, a start in 1970 throws.
			if (D.beta && (from.getYear() == 1970)) {
					throw new RuntimeException("unexpected year, from=" + from + ", location=" + myLocation.getLocationId() + ", name=" + myLocation.getInfo().getName() + ", from text=" + wp.getStartText());
				}
			Date to = wp.getEnd();
			// A point without an end stops the grid there.
			if (to == null) break;
			if (from.getTime() > to.getTime()) {
				
				D.severe("forecast interval, from > to"); 
				break;
			}
						
			long t0 = TimeUtil.getHourCount(from);
			long t1 = TimeUtil.getHourCount(to);
			
			long nh = t0 - gridStartHourIndex;
			
			// A gap or overlap between points is only logged; the grid is still appended in order.
			if(nh != myHourGrid.size()) {
				D.severe("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + nh + ", grid.length=" + myHourGrid.size());
			}
			
			nh = t1-t0;
			// An interval longer than 100 hours adds nothing to the grid, and throws when D.beta
			// is set.
			if(nh > 100) {
				if(D.beta) {
					throw new RuntimeException("nhours is too big, value=" + nh + ", from=" + from + ", from.text=" + wp.getStartText() + ", parsed=" + TimeUtil.parseIsoDateAndTime(wp.getStartText()) + ", to=" + to + ", location=" + myLocation.getLocationId() + ", name=" + myLocation.getInfo().getName());
				}
			}
			else {
				pushPointIndexToHourGrid(nh, n);
			}
		}
	}
	
	private void pushPointIndexToHourGrid (long nhours, long pointIndex) {
		for(int i=0; i<nhours; i++) {
			myHourGrid.add(pointIndex);
		}
	}
	
	/**
	 * Returns null until a grid has been built.
	 */
	public WeatherPoint findForecastPointForGmt(Date date) {
		if(myHourGrid == null) return null;
		int pointIndex = findForecastPointIndexForGmt(date);
		if (pointIndex == -1) return null;
		return forecastPoints.get(pointIndex);
	}
	
	public WeatherPoint findForecastPointForGmtMs(long ms) {
		int pointIndex = findForecastPointIndexForGmtMs(ms);
		if (pointIndex == -1) return null;
		return forecastPoints.get(pointIndex);
	}
	
	/**
	 * Returns NaN when no point covers the date; the result is computed in a single YoNumber
	 * reused by every call.
	 */
	public float findTemperatureForGmt(Date date) {
		WeatherPoint forecastPoint = findForecastPointForGmt(date);
		if(forecastPoint == null) {
			return Float.NaN;
		}
		Weather w = forecastPoint.getWeather();
		YoNumber res = myTempYoNumber;
		res.setValue(w.temperature.getValue());
		WeatherPoint next = forecastPoint.getNext();
		if(next != null) {
			// f is the elapsed fraction of the point's interval: for a 10:00–13:00 point and a
			// date of 11:00, f = 1/3.
			float ms = date.getTime() - forecastPoint.getStart().getTime();
			float totalMs = forecastPoint.getEnd().getTime() - forecastPoint.getStart().getTime();
			float f = ms / totalMs;
			res.interpolate(next.getWeather().temperature, f);
		}
		return res.value;
	}
	
	public Weather findWeatherForGmt(Date date) {
		WeatherPoint forecastPoint = findForecastPointForGmt(date);
		return forecastPoint == null ? null : forecastPoint.getWeather();
	}
	
	public int findForecastPointIndexForGmt(Date date) {
		return date == null ? -1 : findForecastPointIndexForGmtMs(date.getTime());
	}
	
	/**
	 * Example: with a range starting at 10:00, 12:30 gives 2.5 hours, floored to 2, and returns
	 * grid entry 2; times before the start or past the grid give -1.
	 */
	public int findForecastPointIndexForGmtMs(long ms) {
		if (myTimeRange == null) return -1;
		float n = ms - myTimeRange.start.getTime();
		n /= 1000;
		n /= 60;
		n /= 60;
		int i = (int)Math.floor(n);

		if (i < 0 || i > myHourGrid.size() - 1) return -1;

		return (int)(long)myHourGrid.get(i);
	}

	public Object getData() {
		return myData;
	}

	/**
	 * Callers must not use this after dispose, which nulls the list.
	 */
	public boolean have() {
		return forecastPoints.size() != 0;
	}

	public Date getUpdateTime() {
		return myUpdateTime;
	}

	/**
	 * A location-specific provider overrides the manager's default.
	 */
	public String getProviderId() {
		String result = myLocation.getForecastProviderId();
		if (result == null) {
			result = WeatherManager.geti().getForecastProviderId();
		}
		return result;
	}
	
	private WeatherPoint requestForecastPointFromNode(JSONObject node) {
		WeatherPoint p = requestForecastPoint();
		String txt = JsonUtil.getAttribute(node, "start");
		p.setStartText(txt);
		p.setStart(TimeUtil.parseIsoDateAndTime(txt));
		// A start that parses to 1970 throws rather than producing a point.
		if(p.getStart().getYear() == 1970) {
			throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
		}
		
		p.getWeather().reflectJson(node);

		JSONObject precipitationNode = JsonUtil.getJson(node, "sky/precipitation", false);
		if(precipitationNode != null) {
			Precipitation precipitation = p.getWeather().sky.precipitation;
			JSONObject amountNode = JsonUtil.getJson(precipitationNode, "amount");
			if(amountNode != null && JsonUtil.getAttribute(amountNode, "value") != null) {
				float value = JsonUtil.getFloat(amountNode, "value");
				if(!Float.isNaN(value)) {
					// A rate-derived intensity is used only when reflectJson left the intensity
					// unset; the rate is always taken from the amount.
					if(precipitation.intensity == null) {
						precipitation.intensity = WeatherUtil.mapRainRateToIntensity(value);
					}
					precipitation.rate = value;
				}
			}
		}

		// apply runs after the precipitation fields are filled so it sees the final values.
		p.getWeather().apply();
		return p;
	}
	
	private WeatherPoint requestForecastPoint() {
		WeatherPoint res;
		// A pooled point is reused while the tail is inside the pool; otherwise a new point is
		// added to the pool.
		if(myForecastPointCacheTail < myForecastPointCache.size()) {
			res = myForecastPointCache.get(myForecastPointCacheTail);
		}
		else {
			res = new WeatherPoint();
			myForecastPointCache.add(res);
		}
		myForecastPointCacheTail++;
		return res;
	}
	
	public String getUserPageUrl() {
		return myUserPageUrl;
	}
	
	public DateRange getTimeRangeGmt() {
		return myTimeRange;
	}
	
	public Date getFinishTime () {
		return myFinishTime;
	}
	
	private String getResolvedId() {
		return myLocation.getResolvedId();
	}
	
	public void setRequestParams(Map<String, String> requestParams) {
		// The map is kept by reference and copied into each request that createLoadRequest builds
		// later.
		myRequestParams = requestParams;
	}
	
	public void setAutoUpdate(final boolean b) {
		// Repeated calls with the same value queue nothing.
		if(myIsAutoUpdate == b) return;
		myIsAutoUpdate = b;
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			public void run() {
				WeatherUpdater updater = myAutoUpdater;
				// After dispose the updater is null and the queued call does nothing.
				if (updater != null) updater.run(b);
				
			}
		});
	}
	
	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	public void setDebugJson(JSONObject jsonObject) {
		// Passing null makes the rebuild read the manager's data again.
		myDebugJson = jsonObject;
		updateData();
	}

	public boolean isDebugJson() {
		return myDebugJson != null;
	}

	public String getDataProviderId() {
		return myLastResponseProviderId;
	}
	
	/**
	 * Return weather link from the last weather request.
	 */
	public WeatherLink getWeatherLink() {
		// The same object is refilled by readJson on every read, so holders see the latest link.
		return myWeatherLink;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<forecastPoints.size(); i++) {
			WeatherPoint p = forecastPoints.get(i);
			sb.append(i).append("  ").append(p.toStringShallow()).append("\n\n");
		}
		return sb.toString();
	}

}
