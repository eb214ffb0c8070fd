/*
 * Exercises the host model against a local stub weather server: licence state and its change
 * events, and options saved to options.json and read back by a fresh HostModel. It also covers the
 * first location taken from a geo fix, the organizer's search suggestions and locale-based age
 * formatting. Many calls finish on the main looper or on background tasks, so the tests pump the
 * looper in waitFor until a condition holds. Options, the unit and weather managers and YoServer
 * are process-wide singletons. A new HostModel therefore reloads state that the assertions then
 * read through static accessors.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;

import yo.host.model.HostModel;
import yo.host.model.LicenseManager;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsInspector;
import yo.host.model.options.OptionsSound;
import yo.host.model.options.OptionsWeather;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.stubs.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class HostTest {
	private Application myApp;

	@Before
	public void setUp() throws Exception {
		myApp = RuntimeEnvironment.getApplication();
		int port = WeatherServer.start(0);
		// The server is started again for every test, but YoServer keeps the URL from the first
		// start in the run.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
	}

	@Test
	public void licenceIsFreeUntilAPurchaseAndNotAfterARestart() {
		LicenseManager lm = Host.geti().getModel().getLicenseManager();
		assertTrue(lm.isFree());
		assertTrue(HostModel.isFree());
		assertFalse(lm.isNoAdsPurchased());
		// While the licence is free, the limited-day count equals the LIMITED_DAYS_COUNT constant.
		assertEquals(LicenseManager.LIMITED_DAYS_COUNT, lm.getLimitedDaysCount());
		assertTrue(lm.isLandscapeLimited(NativeLandscapes.ID_LANDSCAPE_TOWN));
		assertFalse(lm.isLandscapeLimited(NativeLandscapes.ID_LANDSCAPE_VALLEY));

		final int[] changes = {0};
		lm.onChange.add(new EventListener() {
			public void onEvent(Event e) {
				changes[0]++;
			}
		});
		lm.setUnlimitedPurchased(true);
		// Setting the same value a second time must not fire onChange, which is why the count
		// stays at 1.
		lm.setUnlimitedPurchased(true);
		assertEquals(1, changes[0]);
		assertFalse(lm.isFree());
		assertTrue(lm.isNoAdsPurchased());
		// Once the unlimited licence is bought, the limited-day count drops to -1.
		assertEquals(-1, lm.getLimitedDaysCount());
		assertFalse(lm.isLandscapeLimited(NativeLandscapes.ID_LANDSCAPE_TOWN));

		// a new start (options saved meanwhile) is free again
		Options.geti().apply();
		assertTrue(new HostModel(myApp).getLicenseManager().isFree());
	}

	@Test
	public void optionsAreSavedOnceAndReadBack() throws Exception {
		HostModel model = Host.geti().getModel();
		ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2147714"));
		infoTask.start();
		// The location info for this id is loaded from the stub server before the id is added and
		// selected below.
		waitFor(infoTask::isFinished);
		final int[] changes = {0};
		Options.geti().onChange.add(new EventListener() {
			public void onEvent(Event e) {
				changes[0]++;
			}
		});
		assertTrue(OptionsGeneral.isParallaxEnabled());
		assertFalse(OptionsInspector.isVisible());
		assertEquals(1f, OptionsSound.getVolume(), 0);
		OptionsGeneral.setParallaxEnabled(false);
		OptionsInspector.setVisible(true);
		OptionsSound.setVolume(0.25f);
		OptionsWeather.setForecastProviderId("nws");
		assertEquals("nws", WeatherManager.geti().getForecastProviderId());
		model.getLocationManager().add("2147714");
		model.getLocationManager().setSelectedId("2147714");
		File file = new File(myApp.getFilesDir(), "options.json");
		// The setters have not written anything yet, because saving waits for the main looper.
		assertFalse(file.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// Several setters collapse into a single change event and a single write once the looper
		// runs.
		assertEquals(1, changes[0]);
		assertTrue(file.exists());

		// read back by a new start
		HostModel model2 = new HostModel(myApp);
		assertFalse(OptionsGeneral.isParallaxEnabled());
		assertTrue(OptionsInspector.isVisible());
		assertEquals(0.25f, OptionsSound.getVolume(), 0);
		assertEquals("nws", OptionsWeather.getForecastProviderId());
		assertEquals("2147714", model2.getLocationManager().getSelectedId());

		// a broken file gives the defaults
		java.nio.file.Files.write(file.toPath(), "{broken".getBytes());
		new HostModel(myApp);
		assertTrue(OptionsGeneral.isParallaxEnabled());
		assertNull(OptionsWeather.getForecastProviderId());
	}

	@Test
	public void firstLocationFromTheGeoFixWithPermissionElseAnError() throws Exception {
		LocationManager alm = (LocationManager) myApp.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled, so the failure below comes only from the missing location permission.
		shadowOf(alm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		HostModel model = Host.geti().getModel();

		// no permission: the request fails, so the start falls back to the server
		GeoLocationRequestTask denied = new GeoLocationRequestTask(model.getLocationManager().getGeoLocationMonitor());
		denied.start();
		waitFor(denied::isFinished);
		assertNotNull(denied.getError());
		ServerLocationInfoLoadTask auto = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("auto"));
		auto.start();
		waitFor(auto::isFinished);
		// With no geo fix, the "auto" id lets the server choose the location.
		assertNotNull(auto.getInfo().getId());

		shadowOf(myApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GeoLocationRequestTask task = new GeoLocationRequestTask(model.getLocationManager().getGeoLocationMonitor());
		task.start();
		// Idling lets the task register for location updates before the simulated fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// These coordinates resolve to Sydney on the stub server.
		fix.setLatitude(-33.86);
		fix.setLongitude(151.2);
		fix.setTime(System.currentTimeMillis());
		shadowOf(alm).simulateLocation(fix);
		waitFor(task::isFinished);
		assertNull(task.getError());
		assertEquals("Sydney", task.locationInfo.getName());
		// A successful geo request records its location id as the last geo location.
		assertEquals(task.locationInfo.getId(), model.getLocationManager().getLastGeoLocationId());
	}

	@Test
	public void searchBoxSuggestsPlacesOfTheLocationServer() throws Exception {
		// Location search is pointed at the stub server so that suggestions come from it.
		YoServer.geti().locationServerUrl = YoServer.geti().getServerUrl();
		Host.geti();
		// the organizer's search box: its searchable from the manifest, queried as SearchView does
		ActivityInfo organizer = myApp.getPackageManager().getActivityInfo(new ComponentName(myApp, LocationOrganizerActivity.class), PackageManager.GET_META_DATA);
		// The searchable is read from the organizer's manifest meta-data, the same source
		// SearchView uses.
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(myApp, organizer, 0);
		Cursor c = ((SearchManager) myApp.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "syd");
		assertTrue(c.moveToFirst());
		// Column 0 holds the location id of the suggestion.
		assertEquals("2147714", c.getString(0));
		assertEquals("Sydney", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).contains("Australia"));
		assertEquals(Intent.ACTION_VIEW, searchable.getSuggestIntentAction());
	}

	@Test
	public void startLoadsTheEnglishLocale() {
		Host.geti();
		// 3725 s is 1 h 2 min 5 s: seconds are dropped and minutes are padded to two digits.
		assertEquals("1 h 02 min ago", TimeUtil.formatAge(3725));
	}

	/**
	 * Polls for up to 15 seconds and throws AssertionError on timeout. Each round idles the main
	 * looper so posted callbacks run, then sleeps 5 ms so background threads can progress.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
