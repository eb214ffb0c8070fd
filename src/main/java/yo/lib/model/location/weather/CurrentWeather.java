/*
 * Mirrors the weather of a METAR source into its own Weather object and tracks when that copy goes
 * stale. Changes in the source weather trigger update, which copies the content and link,
 * recomputes expiry, and fires onChange. Expiry uses a one-shot timer armed from the weather's
 * update time. Each METAR load task is wrapped into a shared composite task, which is started and
 * announced through onNewTask when not already running. dispose must run before dropping the
 * object so the source listeners and timer stop.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

/**
 * Current weather of a location, taken from the METAR source.
 */
public final class CurrentWeather {

	/**
	 * Two hours; the expiry limit when presentationSafeExpirationAge is false.
	 */
	private static final long DEFAULT_EXPIRATION_AGE_SEC = 2 * 3600;

	/**
	 * Four hours; the expiry limit when presentationSafeExpirationAge is true.
	 */
	private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 4 * 3600;

	public CurrentWeather(Location location) {
		myLocation = location;
		weather = new Weather();
		metar = new MetarCurrentWeather(location);
		Weather metarWeather = metar.getWeather();

		metar.onNewTask.add(onMetarLoadTaskLaunch);
		metarWeather.onChange.add(onMetarWeatherChange);

		// The initial delay is replaced by updateExpired before each start, so only the repeat
		// count of one matters here.
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.onTick.add(tickExpired);

		onChange = new Signal();
		onNewTask = new Signal();
	}

	/**
	 * Clearing myLocation makes any already posted handler runnable or finish listener return
	 * early instead of touching a disposed location.
	 */
	public void dispose() {
		metar.onNewTask.remove(onMetarLoadTaskLaunch);
		metar.getWeather().onChange.remove(onMetarWeatherChange);
		myExpirationTimer.onTick.remove(tickExpired);
		myExpirationTimer.stop();

		metar.dispose();
		myLocation = null;
	}

	public void onLocationChange() {
		metar.onLocationChange();
		update();
	}

	public void reload(boolean force) {
		metar.reload(force);
	}

	private EventListener onMetarLoadTaskLaunch = new EventListener() {
		public void onEvent(Event e) {
			Task metarTask = ((NewTaskEvent)e).getTask();
			handleMetarLoadTaskLaunch(metarTask);
		}
	};

	private EventListener onMetarWeatherChange = new EventListener() {
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener tickExpired = new EventListener() {
		public void onEvent(Event event) {
			setExpired(true);
		}
	};

	/**
	 * Dropping the finished composite lets the next METAR launch build a fresh one.
	 */
	private EventListener onWeatherLoadFinish =  new EventListener() {
			public void onEvent(Event event) {
    			myWeatherLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
    			myWeatherLoadTask = null;
			}
		};

	/**
	 * Example: age 3000 s with the default limit of 7200 s gives 4200 s, so the timer fires after
	 * 4,201,000 ms; the extra second ensures the age is past the limit at the tick. A future
	 * update time (negative age) leaves the weather unexpired with no timer.
	 */
	private void updateExpired() 
	{
		setExpired(false);
		myExpirationTimer.stop();

		Weather weather = getWeather();
		Date updateTime = weather.updateTime.value;
		if (updateTime == null) return;

		long t = TimeUtil.createGmt().getTime(); 
		long ut = updateTime.getTime(); 
		long d = t - ut;
		long ageSec = (long)(d / 1000f);
		if (ageSec >= 0) {
			long expirationAge = presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_SEC : DEFAULT_EXPIRATION_AGE_SEC;
			long expiresIn = expirationAge - ageSec;
			expiresIn *= 1000;
			// Age 8000 s against 7200 s gives -800 s, so expiry is set at once; age exactly at the
			// limit gives 0 and a 1000 ms timer.
			if (expiresIn < 0) 
				setExpired(true);
			else {
				myExpirationTimer.setDelay(expiresIn + 1000);
				myExpirationTimer.setRepeatCount(1);
				myExpirationTimer.start();
			}
		}
	}

	/**
	 * onChange fires only when the flag actually flips, so repeated calls with the same value are
	 * silent.
	 */
	public void setExpired(boolean value)
	{
		boolean isChange = myIsExpired != value; 
		if (isChange) {
			myIsExpired = value;
			DeltaEvent e = new DeltaEvent("change", new Object());
			onChange.dispatch(e);
		}
	}

	public boolean isExpired()
	{
		return myIsExpired;
	}

	private void handleMetarLoadTaskLaunch(Task metarTask)
	{
		// While a composite is still pending, further METAR tasks join it rather than starting a
		// new one.
		if (myWeatherLoadTask == null) {
			myWeatherLoadTask = new CompositeTask();
			myWeatherLoadTask.setLabel("Current Weather load");
			myWeatherLoadTask.setName(myWeatherLoadTask.getLabel());
			myWeatherLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		} 

		ManualTask mt = new ManualTask();
		mt.setName("metar watch");
		ThreadSwitchTask ts = new ThreadSwitchTask(metarTask);
		myWeatherLoadTask.add(ts);
		mt.start();
		// The finished check runs on the handler; either way mt.done is queued onto the location's
		// thread controller.
		RsSystemContext.geti().getHandler().post(new Runnable() {
			public void run() {
				if (myLocation == null) return;
				if (metarTask.isFinished())
					myLocation.getThreadController().queueEvent(new Runnable() {
						public void run() {
							onMetarTaskFinish();
						}
					});
				else metarTask.onFinishSignal.add(onMetarTaskFinishSignal);
			}

			private EventListener onMetarTaskFinishSignal = new EventListener() {
				public void onEvent(Event e) {
					// Removing itself makes this listener fire at most once per METAR task.
					metarTask.onFinishSignal.remove(this);
					if (myLocation == null) return;
					myLocation.getThreadController().queueEvent(new Runnable() {
						public void run() {
							onMetarTaskFinish();
						}
					});
				}
			};
			

			private void onMetarTaskFinish() {
				mt.done();
			}
		});

		// A composite that is already running is not restarted or announced again.
		if (!myWeatherLoadTask.isRunning()) {
			myWeatherLoadTask.start();
			NewTaskEvent e = new NewTaskEvent(myWeatherLoadTask);
			onNewTask.dispatch(e);
		}
	}

	public Weather getWeather()
	{
		return weather;
	}

	public boolean have() 
	{
		return weather.have;
	}

	/**
	 * The weather must be copied first because updateExpired reads its update time; onChange fires
	 * here even if setExpired already fired one.
	 */
	private void update() 
	{
		updateWeather();
		updateExpired();

		DeltaEvent e = new DeltaEvent("change", new Object());  
		onChange.dispatch(e);
	}
	
	private void updateWeather() {
		weather.setContent(metar.getWeather());
		myWeatherLink = metar.getWeatherLink();
		weather.apply();
	}

	public void setToMergeMetarAndPws(boolean value) 
	{
		if (myMergeMetarAndPws == value) return;
		myMergeMetarAndPws = value;
		update();
	}
	
	public boolean getToMergeMetarAndPws()
	{
		return myMergeMetarAndPws;
	}

	/**
	 * The field changes at once, but the updater call is queued on the main thread and skipped if
	 * the source has no updater.
	 */
	public void setAutoUpdate(final boolean value) 
	{
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				WeatherUpdater updater = metar.getAutoUpdater();
				if (updater != null) updater.run(value);
			}
		});
	}

	public boolean getAutoUpdate()
	{
		return myIsAutoUpdate;
	}

	/**
	 * Get current weather age in seconds.
	 * @return age in seconds. The age is always greater or equal to zero. If the weather was not loaded,
	 * NaN is returned.
	 */
	public Number findAgeSec()
	{
		// Example: an update 1500 ms ago gives 1.5; an update time in the future is clamped to 0.
		Date updated = weather.updateTime.value;
		if (updated == null) return Float.NaN;

		long t = TimeUtil.createGmt().getTime(); 
		long ut = updated.getTime(); 
		long d = t - ut;
		float ageSec = d / 1000f;
		return (ageSec < 0 ? 0 : ageSec);
	}

	public String getProviderId() 
	{
		return metar.getProviderId();
	}
	
	public String getDataProviderId()
	{
		return metar.getDataProviderId();
	}

	private Location myLocation;
	
	/**
	 * Own copy of the source weather, refreshed by updateWeather.
	 */
	public Weather weather;
	public MetarCurrentWeather metar;

	/**
	 * When true, the longer expiration age is used.
	 */
	public boolean presentationSafeExpirationAge = false;

	private boolean myMergeMetarAndPws = true; 
	/**
	 * Non-null from the first METAR launch until the composite's finish signal clears it.
	 */
	private CompositeTask myWeatherLoadTask = null;
	private boolean myIsAutoUpdate = false;

	private Timer myExpirationTimer;
	private boolean myIsExpired = false;

	public Signal onChange;
	public Signal onNewTask;

	private WeatherLink myWeatherLink;
	public WeatherLink getWeatherLink() 
	{
		return myWeatherLink;
	}
	
	public String toString()
	{
		return getWeather().toString();
	}

}
