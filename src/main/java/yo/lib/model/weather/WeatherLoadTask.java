/*
 * Runs one weather request on the main thread. On start it either follows a load that
 * WeatherManager already has for the same location and request id, or builds a server URL,
 * registers itself with the manager and starts its own JsonLoadTask. The slave's progress is
 * passed on. When the slave finishes, a slave error or a server-side "error" object fails this
 * task, a cancel without error cancels it, and anything else completes it. The result is exposed
 * through getJson, which WeatherCache.update reads. A timer can cancel the task after the set
 * timeout.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.IndexedArray;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.server.YoServer;

public class WeatherLoadTask extends Task {
	private Timer myTimeoutTimer;
	private WeatherRequest myRequest;
	/**
	 * Either another WeatherLoadTask being followed or this task's own JsonLoadTask; getJson and
	 * doFinish depend on it being one of these.
	 */
	private Task mySlaveTask;
	private EventListener onSlaveProgress = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			progress(e.units, e.totalUnits);
		}
	};
	private EventListener onSlaveFinish = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			@SuppressWarnings("unused")
			Task slave = e.getTask();
			Exception localError = null;
			
			// A cancelled slave with no error cancels this task too, so the cache is left alone.
			if (mySlaveTask.getError() != null || mySlaveTask.isCancelled()) {
				localError = mySlaveTask.getError();
				if (localError == null) {
					cancel();
					return;
				}
			}
			
			// A JSONException while checking the server error is only logged, and the task still
			// completes.
			if (localError == null) {
				JSONObject result = WeatherLoadTask.this.getJson();
				try {
					localError = findServerSideError(result);
				} catch (JSONException error) {
					D.severe(error);
				}
			}
			
			if (localError != null) {
				errorFinish(localError);
				return;
			}
			done();
		}
	};
	private EventListener onTimeout = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			D.p("WeatherLoadTask.onTimeout()");
			// The isRunning check keeps a late tick from cancelling a task that has already
			// finished.
			if (isRunning()) cancel();
		}
	};
	private boolean myIsForce = false;
	/**
	 * Defaults to 0, which leaves the timeout timer unstarted.
	 */
	private long myTimeoutMs;

	public WeatherLoadTask (WeatherRequest request) {
		super();
		setThread(RsSystemContext.geti().mainThreadController.getThread());

		myName = "WeatherLoadTask, request=" + request.requestId;
		myLabel = RsLocale.get("Updating weather");
		myRequest = request;
	}
	
	@Override
	protected void doStart() {
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new Timer(0, 1);
			myTimeoutTimer.setDelay(myTimeoutMs);
		}
		if (myTimeoutTimer.getDelay() != 0) {
			myTimeoutTimer.onTick.add(onTimeout);
			myTimeoutTimer.start();
		}
		
		// Following a running load avoids a second download for the same location and request.
		Task task = WeatherManager.geti().findLoadTask(myRequest.locationId, myRequest.requestId);
		if (task != null) {
			mySlaveTask = task;
			mySlaveTask.onProgressSignal.add(onSlaveProgress);
			mySlaveTask.onFinishSignal.add(onSlaveFinish);
		}
		else {
			String url = createUrl(myRequest);
			if (D.TRACE_WEATHER_AUTO_UPDATE) {
				D.p("WeatherLoadTask, before load, url: " + url);
			}
			D.p("WeatherLoadTask, before load, url: " + url);
			JsonLoadTask subtask = new JsonLoadTask(url);
			mySlaveTask = subtask;
			mySlaveTask.onProgressSignal.add(onSlaveProgress);
			mySlaveTask.onFinishSignal.add(onSlaveFinish);
			// Registration happens only for a task that downloads itself, before its download
			// starts; doFinish reports the finish to the manager under the same condition.
			WeatherManager.geti().onLoadTaskLaunch(this);
			subtask.start();
		}
	}

	/**
	 * Values are appended without URL encoding. Example: request "current" for location "L" starts
	 * "<script>?request=current&location=L". The merged params follow in HashMap order, where
	 * force_update and no_cache override entries of the same name. Forcing an update also adds
	 * no_cache.
	 */
	private static String createUrl(WeatherRequest request) {
		YoServer server = YoServer.geti();
		String url = server.getServerScriptUrl() + "?";
		url += "request=" + request.requestId;
		url += "&location=" + request.locationId;
		if (request.providerId != null) {
			url += "&provider=" + request.providerId;
		}
        if (request.stationId != null) {
            url += "&station=" + request.stationId;
        }

		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.putAll(request.params);
		if (request.getForceUpdate()) {
			queryParams.put("force_update", "true");
		}
		if (request.getForceUpdate() || request.getNoCache()) {
			queryParams.put("no_cache", RsUtil.generateNoCacheString());
		}
		for (Map.Entry<String, String> entry: queryParams.entrySet()) {
			url += "&" + entry.getKey()+ "=" + entry.getValue();
		}
		IndexedArray serverParams = server.getParams();
		for(Object key: serverParams.getKeys()) {
			url += "&" + key + "=" + serverParams.getItem(key);
		}
		
		int mode = YoServer.geti().version;
		if (mode != 0) {
			url += "&version=" + mode;
		}
		
		if (D.TRACE_DOWNLOAD_URLS) {
			D.p("Weather, url=" + url);
		}
		return url;
	}
	
	@Override
	protected boolean doNeed() {
		if (myIsForce) return true;
		if (myRequest.isIgnoreLocalCache()) return true;
		return WeatherManager.geti().needWeatherUpdate(myRequest.locationId, myRequest.requestId);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		if (myTimeoutTimer != null) {
			myTimeoutTimer.onTick.remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		if (!(mySlaveTask instanceof WeatherLoadTask)) {
			WeatherManager.geti().onWeatherLoadFinish(this);
		}
		mySlaveTask.onProgressSignal.remove(onSlaveProgress);
		mySlaveTask.onFinishSignal.remove(onSlaveFinish);
	}

	/**
	 * Builds "id=<id>, <text>". Text longer than 2000 characters is cut to 2000 and written back
	 * under "text", although it is read from "$t".
	 */
	private Exception findServerSideError (JSONObject json) throws JSONException {
		if (!json.has("error")) return null;
		JSONObject errorNode = json.getJSONObject("error");
		String errorText = JsonUtil.getAttribute(errorNode, "$t");
		if (errorText != null && errorText.length() > 2000) {
			D.severe("Too many characters in the error text");
			errorText = errorText.substring(0, 2000);
			JsonUtil.setAttribute(errorNode, "text", errorText);
		}
		String resultError = "id=" + JsonUtil.getAttribute(errorNode, "id") + ", " + errorText; 
		return new Exception(resultError);
	}
	
	public WeatherRequest getRequest () {
		return myRequest;
	}

	public void setForce(boolean isForce) {
		myIsForce = isForce;
	}

	public void setTimeoutMs (long value) {
		myTimeoutMs = value;
	}

	@Override
	public String toString () {
		String out = "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
		return out;
	}

	/**
	 * When the slave is a followed WeatherLoadTask, this recurses along the chain until it reaches
	 * a JsonLoadTask.
	 */
	public JSONObject getJson() {
		Object slave = mySlaveTask;
		return (slave instanceof JsonLoadTask ? ((JsonLoadTask)slave).getJson() : ((WeatherLoadTask)slave).getJson());
	}

}
