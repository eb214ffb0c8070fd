/*
 * Builds the process-wide services in a fixed order on first access and hands them out through
 * getters. onCreate only records the instance and sets up the system context. geti() runs start()
 * once, under the class lock, so every later caller gets the same model, tracker, widget host and
 * preload task. start() needs the server before it configures the suggestion provider. It needs
 * the model, which loads the saved options, before it copies the weather provider ids into
 * WeatherManager. The notification controller starts at once when a home location exists, or later
 * from the location manager's change listener.
 */
package yo.host;

import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentProviderClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.controller.WidgetSelectionController;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsWeather;
import yo.host.notification.NotificationController;
import yo.host.ui.location.organizer.LocationSuggestionProvider;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.widget.WidgetHost;

/**
 * The application: what every App, wallpaper, widget and TV screen shares. RsSystemContext is
 * made when the process starts; the rest (English locale, server, bitmaps, model with options,
 * tracker, preload) on the first geti(), so that an entry finds it all ready.
 */
public class Host extends Application {
	/**
	 * Set in onCreate; geti() reads it without a null check, so geti() may only be called after
	 * the platform has created the application.
	 */
	private static Host ourInstance;
	public Exception launchException;
	public Weather debugWeather;
	public String debugSeasonId;
	/**
	 * Set at the very start of start(), so a re-entrant geti() on the same thread during start()
	 * returns the half-built instance instead of starting again.
	 */
	private boolean myIsStarted = false;
	private HostModel myModel;
	private Tracker myTracker;
	private HostPreloadTask myPreloadTask;
	private WidgetSelectionController myWidgetSelectionController;
	private WidgetHost myWidgetHost;
	private NotificationController myNotificationController;

	/**
	 * synchronized makes the first-call start() happen once even when several threads ask at the
	 * same time; later calls only read the flag.
	 */
	public static synchronized Host geti() {
		if (!ourInstance.myIsStarted) ourInstance.start();
		return ourInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ourInstance = this;
		// Guarded so an already set-up system context in this process is not initialized twice.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(this);
	}

	/**
	 * A server already made in this process (e.g. by a test) is kept.
	 */
	private void start() {
		myIsStarted = true;
		// The English strings load synchronously first, so everything built below can already look
		// up text.
		RsLocale.syncLoadLocale("lang/en.js", "en");
		myTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		RsSystemContext.geti().analyticsTracker = myTracker;
		if (YoServer.geti() == null) {
			YoServer server = YoServer.instantiate(getString(R.string.server_url));
			// Only a server created here gets the location server URL; a kept server keeps its
			// own.
			server.locationServerUrl = getString(R.string.location_server_url);
		}
		// the search box's suggestions come from the location server, in the app's language
		ContentProviderClient client = getContentResolver().acquireContentProviderClient(LocationSuggestionProvider.AUTHORITY);
		// getLocalContentProvider() returns the provider object itself, which is possible because
		// the provider lives in this process; the client is released right after the two settings.
		LocationSuggestionProvider suggestions = (LocationSuggestionProvider) client.getLocalContentProvider();
		suggestions.setServerUrl(YoServer.geti().locationServerUrl);
		suggestions.setLanguage(RsLocale.getLocaleLang(RsLocale.getLocale()));
		client.release();
		// As with the server, a manager that already exists is kept.
		if (BitmapManager.geti() == null) BitmapManager.instantiate(this);
		// Creating the model loads options.json into the location infos, locations and unit
		// choice; the provider ids read on the next lines come from that loaded tree.
		myModel = new HostModel(this);
		WeatherManager weatherManager = WeatherManager.geti();
		// The cache path must be set before HostPreloadTask loads the cache.
		weatherManager.getCache().path = new File(getFilesDir(), "weather.json").getPath();
		weatherManager.setCurrentProviderId(OptionsWeather.getCurrentProviderId());
		weatherManager.setForecastProviderId(OptionsWeather.getForecastProviderId());
		weatherManager.setUsaForecastProviderId(OptionsWeather.getUsaForecastProviderId());
		myModel.getLocationManager().start();
		myWidgetSelectionController = new WidgetSelectionController();
		myWidgetHost = new WidgetHost(this);
		// Added before the first startNotification() call, which removes it again at once when a
		// home is already known.
		myModel.getLocationManager().onChange.add(onLocationManagerChange);
		startNotification();
		myPreloadTask = new HostPreloadTask();
		// Started last, after the cache path and providers are set; others reach it through
		// getPreloadTask().
		myPreloadTask.start();
	}

	/**
	 * Kept in a field so the same listener object can be removed once the notification has
	 * started.
	 */
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			startNotification();
		}
	};

	/** The temperature notification follows the home: it starts once there is one. */
	private void startNotification() {
		// Returns early when already started or when there is no home yet. After the first success
		// the listener is detached, so later location changes no longer come here.
		if (myNotificationController != null || myModel.getLocationManager().getHomeId() == null) return;
		myModel.getLocationManager().onChange.remove(onLocationManagerChange);
		myNotificationController = new NotificationController();
		myNotificationController.start();
	}

	public HostModel getModel() {
		return myModel;
	}

	public Tracker getTracker() {
		return myTracker;
	}

	public HostPreloadTask getPreloadTask() {
		return myPreloadTask;
	}

	public WidgetSelectionController getWidgetSelectionController() {
		return myWidgetSelectionController;
	}

	public WidgetHost getWidgetHost() {
		return myWidgetHost;
	}

	/**
	 * Our live wallpaper is the one the system shows.
	 */
	public boolean isWallpaperPlaying() {
		WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
		// A null info means no live wallpaper is set; otherwise the wallpaper's package must equal
		// ours.
		return info != null && getPackageName().equals(info.getPackageName());
	}

	public LandscapeLoadTask createLandscapeLoadTask(YoStage yoStage, String landscapeString) {
		return new LandscapeLoadTask(yoStage, landscapeString);
	}

	public LandscapeLoadTask createLandscapeLoadTaskForLocation(YoStage yoStage, String locationId) {
		// The id is turned into a landscape string first, falling back to DEFAULT_LANDSCAPE_ID
		// when the location's info names none.
		return createLandscapeLoadTask(yoStage, myModel.getResolvedLandscapeStringForLocationId(locationId));
	}
}
