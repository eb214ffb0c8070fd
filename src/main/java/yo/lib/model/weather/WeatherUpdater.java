/*
 * Keeps one weather request refreshed on the main thread. run(true) hooks a timer, a screen-on and
 * connectivity receiver and a doze wakeup listener, and each of them calls validate(). validate()
 * reads the cached request node and either joins a load task already running, sends a new
 * WeatherLoadTask, or arms the timer for the next update time. When a task finishes, its listener
 * updates the retry count and error source, then calls validate() again. After an error, the retry
 * delay comes from the LAN or server interval table and grows with the retry count.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

public class WeatherUpdater {

	/**
	 * Seconds between retries after an UnknownHostException; the last entry repeats once the retry
	 * count passes the table length.
	 */
	private static int[] LAN_RETRY_INTERVALS = new int[] { 1, 1, 5, 10, 20, 60, 300 }; 

	/**
	 * Seconds between retries for any other error, unless setServerRetryIntervals() replaces the
	 * table.
	 */
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[] { 5, 10, 60, 300, 900, 1800 }; //first attempt, second, third etc.

	/**
	 * Seconds, so 5*60 is five minutes.
	 */
	public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[] { 5*60, 10*60, 15*60, 30*60 }; //first attempt, second, third etc
	public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[] { 10*60, 20*60, 40*60 }; //first attempt, second, third etc

	/**
	 * Error source codes from findErrorSource(); when the source changes, the retry count
	 * restarts.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;

	public String name; 

	/**
	 * Stays null until setRequest() runs, and validate() does nothing while it is null.
	 */
	private WeatherRequest myRequest;
	/**
	 * Created on the first run(true); validate() reaches myTimer.stop() only while running, so the
	 * timer exists by then.
	 */
	private rs.lib.util.Timer myTimer;
	/**
	 * Non-null while a load is in flight, which stops validate() from starting a second one.
	 */
	private WeatherLoadTask myWeatherTask;



	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			if(D.TRACE_WEATHER_AUTO_UPDATE)D.p("WeatherUpdater.tick(), name=" + name); 
			validate();
		}
	};

	private EventListener onWeatherTaskFinish = new EventListener() {
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			WeatherLoadTask task = (WeatherLoadTask)e.getTask();

			if(Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread())throw new RuntimeException("not in main thread, task.name=" + task.getName());
			// Detaches itself so one task never notifies this updater twice.
			task.onFinishSignal.remove(this);

			// Must be cleared before validate(), or validate() would treat the finished task as
			// still running.
			myWeatherTask = null;

			// A cancelled load leaves the retry state as it was and just reschedules.
			if(task.isCancelled()){
				validate();
				return;
			}


			JSONObject requestNode = WeatherManager.geti().getRequestNode(task.getRequest().locationId, task.getRequest().requestId, false);

			String errorId = null;

			if(requestNode != null) {
				JSONObject error = JsonUtil.getJson(requestNode, "error");
				errorId = JsonUtil.getAttribute(error, "id");

			}else{
				D.severe("onWeatherUpdate, cache node missing");
				log("onWeatherUpdate, cache node missing");
			}

			// Example: two UnknownHostException results in a row give count 1, then 2; a different
			// error then switches the source, resets to 0 and increments to 1.
			int source = findErrorSource(errorId);

			if(errorId == null)
			{
				myRetryCount = 0;
				myLastErrorSource = ERROR_SOURCE_NO;
			}else{
				if(myLastErrorSource != source)
				{
					myLastErrorSource = source;
					myRetryCount = 0;
				}

				myRetryCount ++;
			}

			validate();
		}
	}; 

	private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Waking the screen rechecks the schedule, since the timer may have been held back
			// meanwhile.
			if(action.equals(Intent.ACTION_SCREEN_ON)) {
				if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater, onScreenOn()"); 
				validate();
			}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				onConnectivityAction(context);
			}
		}
	};

	private EventListener onDozeModeWakeup = new EventListener() {
		@Override
		public void onEvent(Event event) {
			D.p("WeatherUpdater.onDozeModeWakeup(), name=" + name); 
			validate();
		}
	};


	public boolean noCache = false; //use nocache parameter in request
	private boolean myIsRunning = false;
	private boolean myIsConnected;

	/**
	 * Together with myRetryCount, chooses the interval table and the position in it.
	 */
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;


	public void dispose() {
		if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater.dispose(), name=" + name); 

		if(Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread())throw new RuntimeException("not a main thread");


		run(false);

	}

	public void run(boolean b){

		if(D.TRACE_WEATHER_AUTO_UPDATE)D.p("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);

		Context context = RsSystemContext.geti().getContext();

		if(Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread())throw new RuntimeException("not a main thread");

		// Calling run twice with the same value does nothing, so receivers are never registered
		// twice, and run(false) before any run(true) never unregisters.
		if(myIsRunning == b)return;

		myIsRunning = b;

		if(!b){
			myTimer.stop();
			myTimer.onTick.remove(tick);

			// Pairs with the registerReceiver call in the running branch.
			context.unregisterReceiver(myBroadcastReceived);
			RsSystemContext.geti().getDozeModeWakeupTracker().onWakeup.remove(onDozeModeWakeup);

		}else{
			if(myTimer == null){
				myTimer = new rs.lib.util.Timer(1000);
				myTimer.name = "WeatherUpdater/" + name; 
			}

			// The tick listener is added here and removed in the stop branch, so ticks reach
			// validate() only while running.
			myTimer.onTick.add(tick);

			IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter1.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(myBroadcastReceived, intentFilter1);

			RsSystemContext.geti().getDozeModeWakeupTracker().onWakeup.add(onDozeModeWakeup);

			validate();
		}
	}


	private void validate() {

		if(Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread())throw new RuntimeException("not a main thread");

		if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", connected=" + RsSystemContext.geti().isConnected() + ", myWeatherTask=" + myWeatherTask);


		if(!myIsRunning){
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("skip a");
			return;
		}

		// Refreshes the flag that onConnectivityAction() compares against.
		myIsConnected = RsSystemContext.geti().isConnected();

		if(!myIsConnected){
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("skip b");
			return;
		}


		if(myRequest == null){
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("skip c");
			return;
		}

		// Stopped before any decision, so at most one pending tick exists and every path below
		// either re-arms it or starts a load.
		myTimer.stop();

		if(myWeatherTask != null){
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("skip d");
			return;	
		}

		String locationId = myRequest.locationId;
		String requestId = myRequest.requestId; 

		// A load for the same location and request may already have been started elsewhere;
		// attaching to it avoids a duplicate download.
		WeatherLoadTask task = WeatherManager.geti().findLoadTask(locationId, requestId);
		if(task != null){
			task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("skip e");
			return;
		}

		JSONObject requestNode = WeatherManager.geti().getRequestNode(locationId, requestId, false);
		Date nextUpdateTime = null;

		if(requestNode != null) {

			long cacheAgeSec = RequestNodeAccess.getHttpCacheAgeSec(requestNode);

			//check if providerID or station ID has changed, if so send a new request
			String nodeProviderId = JsonUtil.getAttribute(requestNode, "providerId"); 
			String nodeStationId = JsonUtil.getAttribute(requestNode, "stationId"); 

			// A cached answer from another provider or station is stale for this request, so it is
			// refetched at once.
			if(!RsUtil.equal(nodeProviderId, myRequest.providerId) || !RsUtil.equal(nodeStationId, myRequest.stationId)){ 
				sendRequest(); 
				return;
			}

			Date downloadTime = RequestNodeAccess.parseDownloadTimeGmt(requestNode);
			if(downloadTime != null)
			{
				JSONObject error = JsonUtil.getJson(requestNode, "error");
				if(error != null) {

					D.p("error...\n" + JsonUtil.format(error));

					String errorId = JsonUtil.getAttribute(error, "id");
					int source = findErrorSource(errorId);
					if(myLastErrorSource != source){
						myRetryCount = 0;
						myLastErrorSource = source;
					}

					int[] intervals = myServerRetryIntervals;
					if(source == ERROR_SOURCE_LAN){
						intervals = LAN_RETRY_INTERVALS;
					} 

					long intervalSec;
					// Both count 0 and count 1 use the first entry; with LAN intervals, count 3
					// gives index 2, which is 5 seconds.
					if(myRetryCount == 0){
						intervalSec = intervals[0]; 
					}else{
						int index = myRetryCount - 1;
						if(index > intervals.length - 1)index = intervals.length - 1; 
						intervalSec = intervals[index];
					}

					D.p("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name); 

					// Works on a clone, so the parsed download time itself is not changed.
					nextUpdateTime = TimeUtil.clone(downloadTime);
					long total = nextUpdateTime.getTime() + intervalSec*1000;
					nextUpdateTime.setTime(total);


				}else{
					// With no error, the delay after download depends on the HTTP cache age.
					long delayRegular = RequestNodeAccess.getUpdateDelaySec(cacheAgeSec);
					nextUpdateTime = TimeUtil.clone(downloadTime);
					long total = nextUpdateTime.getTime() + delayRegular*1000;
					nextUpdateTime.setTime(total);
				}
			}else{
				D.severe("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
				log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
			}
		}

		// Reached when there is no cached node or it has no download time; then nothing can be
		// scheduled, so a request goes out now.
		if(nextUpdateTime == null){
			if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater.validate(), nextUpdateTime is null");
			sendRequest();
			return;
		}

		Date now = TimeUtil.createGmt();
		long todayTime = now.getTime();
		long nextUpdateTimeMs = nextUpdateTime.getTime();
		long interval = nextUpdateTimeMs - todayTime;

		// An update time that is due or past triggers an immediate request.
		if(interval <= 0){
			sendRequest();
			return;
		}

		// The delay is in milliseconds; the tick calls validate(), which finds the time has come
		// and sends.
		myTimer.setDelay(interval);
		myTimer.start();

	}

	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	private String debugSevereLog = "";

	private void sendRequest() {

		if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);

		debugRequestsCount++;

		// Applies the current noCache flag to every request.
		myRequest.setNoCache(noCache);

		WeatherLoadTask task = new WeatherLoadTask(myRequest);
		task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		task.setForce(true);
		// The finish listener is attached before start(), so it is in place before the task runs.
		myWeatherTask = task;
		task.onFinishSignal.add(onWeatherTaskFinish);
		try{
			task.start();
		}catch(OutOfMemoryError e){
			// Turns the out-of-memory error into a RuntimeException that carries the request
			// count, the lifetime in hours and the accumulated log.
			throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + ((System.currentTimeMillis() - debugInitTime)/3600000.0) + " hours" + "\nsevereLog...\n" + debugSevereLog + "\ncaused by " + RsUtil.formatStackTrace(e));
		}
	}

	/**
	 * A null id maps to no error, an UnknownHostException id maps to LAN, and any other id maps to
	 * unknown.
	 */
	private int findErrorSource(String errorId) {
		if(errorId == null)return ERROR_SOURCE_NO;
		if(RsUtil.equal(errorId, "java.net.UnknownHostException")) return ERROR_SOURCE_LAN;
		return ERROR_SOURCE_UNKNOWN;
	}


	private void log(String s){
		Date d = new Date();
		// Appends an ISO timestamp, then the millisecond remainder, to the text that sendRequest()
		// includes in its crash message.
		debugSevereLog += TimeUtil.formatIsoTime(d) + "." + (d.getTime()%1000 + " " + s + "\n");
	}


	/**
	 * Can be called from any thread; the assignment and validate() run later on the main thread.
	 */
	public void setRequest(final WeatherRequest r){
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable(){
			public void run(){
				myRequest = r;
				validate();
			}
		});
	}

	/**
	 * The array is stored as given, and validate() reads index 0, so it must not be empty.
	 */
	public void setServerRetryIntervals(int[] value){
		myServerRetryIntervals = value;
	}

	public WeatherUpdater(){
		debugInitTime = System.currentTimeMillis();
	}


	private void onConnectivityAction(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as disconnected.
		boolean connected = activeNetwork != null && activeNetwork.isConnected();

		// Only a real change in connectivity reschedules; repeated broadcasts with the same state
		// are ignored.
		if(myIsConnected == connected)return;

		if(D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + ((activeNetwork != null)?activeNetwork.getExtraInfo():null));

		myIsConnected = connected;

		if(connected){
			// After reconnecting, the retry count restarts so the next error waits the shortest
			// interval.
			myRetryCount = 0;
		}
		validate();
	}
	


}
