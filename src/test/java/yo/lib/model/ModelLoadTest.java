/*
 * Tests the model layer against the in-process weather server: location info, current and forecast
 * loading with its cache, the moment's choice of weather source, LocationManager deltas and JSON
 * round trip, cancelling a shared request, a failed load, and season rules. setUp starts a server
 * on a free port and creates a fresh LocationManager; YoServer is pointed at a server only the
 * first time. Most tests first load the server info through loadInfo, because
 * LocationInfoCollection holds what the other calls read. waitFor polls a condition and idles the
 * main looper between polls, so callbacks posted there run while the test waits.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.stubs.server.WeatherServer;

/**
 * The model's loading against the weather server replacement, run in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelLoadTest {
	private static final String SYDNEY = "2147714";

	private LocationManager myManager;

	@Before
	public void setUp() throws Exception {
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		int port = WeatherServer.start(0);
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		myManager = new LocationManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Gives up with an AssertionError after 15 s. Between checks it runs the main looper's pending
	 * messages and sleeps 5 ms.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Starts the info load and blocks until it has finished; the caller checks getError.
	 */
	private static ServerLocationInfoLoadTask loadInfo(String id) throws Exception {
		final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
		task.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.isFinished();
			}
		});
		return task;
	}

	/**
	 * Loads the info and then both weather kinds; returns once current and forecast both have
	 * data.
	 */
	private Location loadLocation(String id) throws Exception {
		assertNull(loadInfo(id).getError());
		final Location location = new Location(myManager, "test");
		location.setLocationId(id);
		location.weather.reload(false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return location.weather.current.have() && location.weather.forecast.have();
			}
		});
		return location;
	}

	@Test
	public void infoAndWeatherLoadIntoLocationWeatherAndCacheServesAgain() throws Exception {
		// Every LocationDelta the location dispatches, in order.
		final List<LocationDelta> deltas = new ArrayList<LocationDelta>();
		assertNull(loadInfo(SYDNEY).getError());
		final Location location = new Location(myManager, "test");
		location.onChange.add(new EventListener() {
			public void onEvent(Event e) {
				deltas.add((LocationDelta) ((DeltaEvent) e).delta);
			}
		});
		location.setLocationId(SYDNEY);
		location.weather.reload(false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean weatherDelta = false;
				// Waits for a weather delta, for both kinds of data, and for neither request to be
				// loading, so the cache is settled before the second half reads it.
				for (LocationDelta d : deltas) weatherDelta |= d.weather != null && (d.weather.current || d.weather.forecast);
				return weatherDelta && location.weather.current.have() && location.weather.forecast.have()
						&& !WeatherManager.geti().isLoading(SYDNEY, "current") && !WeatherManager.geti().isLoading(SYDNEY, "forecast");
			}
		});
		LocationInfo info = location.getInfo();
		assertEquals("Sydney", info.getName());
		// Sydney's time zone is 10 hours, with a tolerance of 1.
		assertEquals(10, info.getTimeZone(), 1);
		assertEquals(-33.87, info.getEarthPosition().getLatitude(), 0.1);
		assertTrue(deltas.get(0).switched);
		yo.lib.model.weather.model.Weather w = location.weather.current.getWeather();
		assertTrue(w.temperature.isProvided());
		assertNotNull(w.sky.clouds.getValue());
		assertNotNull(w.updateTime.value);
		assertNotNull(location.weather.current.getDataProviderId());
		assertTrue(location.weather.forecast.forecastPoints.size() > 24);

		// The cached answer is fresh: a second load needs no server, a new Location reads it at once.
		WeatherLoadTask again = new WeatherLoadTask(location.weather.forecast.createLoadRequest());
		again.start();
		assertTrue(again.isFinished());
		assertFalse(WeatherManager.geti().isLoading(SYDNEY, "forecast"));
		// A new Location reads the cached weather as soon as its id is set, with no wait.
		Location second = new Location(myManager, "second");
		second.setLocationId(SYDNEY);
		assertEquals(w.temperature.getValue(), second.weather.current.getWeather().temperature.getValue(), 0);
		assertEquals(location.weather.forecast.forecastPoints.size(), second.weather.forecast.forecastPoints.size());
	}

	@Test
	public void momentPicksForecastCurrentOrNothingByTime() throws Exception {
		Location location = loadLocation(SYDNEY);
		MomentModel model = new MomentModel(location, "test");
		ForecastWeather forecast = location.weather.forecast;

		Date future = TimeUtil.createGmt();
		// 30 h 20 min ahead of now is past the live window, so the moment takes the forecast
		// weather for that time.
		future.setTime(future.getTime() + 30 * TimeUtil.MS_IN_HOUR + 20 * TimeUtil.MS_IN_MINUTE);
		model.moment.setGmt(future);
		model.moment.apply();
		model.apply();
		assertEquals("forecast", model.weather.getSource());
		assertEquals(forecast.findTemperatureForGmt(future), model.weather.temperature.getValue(), 0.01);
		assertEquals(forecast.findWeatherForGmt(future).sky.clouds.getValue(), model.weather.sky.clouds.getValue());

		Date past = TimeUtil.createGmt();
		// 10 h back is neither live nor covered by the forecast, so the model has no weather.
		past.setTime(past.getTime() - 10 * TimeUtil.MS_IN_HOUR);
		model.moment.setGmt(past);
		model.moment.apply();
		model.apply();
		assertFalse(model.weather.have);

		// goLive brings the moment back to now, and the source becomes current.
		model.moment.goLive();
		model.moment.apply();
		model.apply();
		assertEquals("current", model.weather.getSource());
		assertEquals(location.weather.current.getWeather().temperature.getValue(), model.weather.temperature.getValue(), 0);
	}

	@Test
	public void unknownLocationGivesServerError() throws Exception {
		// An id the server does not know. The error message starts with "id=", there is no info,
		// and nothing is stored in the collection.
		ServerLocationInfoLoadTask task = loadInfo("999999999");
		assertNotNull(task.getError());
		assertTrue(task.getError().getMessage(), task.getError().getMessage().startsWith("id="));
		assertNull(task.getInfo());
		assertNull(LocationInfoCollection.geti().get("999999999"));
	}

	@Test
	public void locationManagerChangesDispatchDeltas() throws Exception {
		final List<LocationManagerDelta> deltas = new ArrayList<LocationManagerDelta>();
		myManager.onChange.add(new EventListener() {
			public void onEvent(Event e) {
				deltas.add((LocationManagerDelta) ((DeltaEvent) e).delta);
			}
		});
		String ny = yo.lib.model.location.LocationConstants.ID_NEW_YORK;
		String spb = yo.lib.model.location.LocationConstants.ID_SPB;
		myManager.add(ny);
		myManager.add(spb);
		// The first apply reports the two additions as an "all" delta; a second apply with nothing
		// pending returns false.
		assertTrue(myManager.apply());
		assertTrue(deltas.get(0).all);
		assertFalse(myManager.apply());

		// A home change and a selection change in one apply give one delta, index 1, with home and
		// selection set and all unset.
		myManager.setHomeId(ny);
		myManager.setSelectedId(Location.ID_HOME);
		myManager.apply();
		LocationManagerDelta d = deltas.get(1);
		assertTrue(d.home && d.selection && !d.all);
		final Location home = new Location(myManager, "home");
		home.setLocationId(Location.ID_HOME);
		// ID_HOME resolves to the manager's home id.
		assertEquals(ny, home.getResolvedId());

		final List<LocationDelta> locationDeltas = new ArrayList<LocationDelta>();
		home.onChange.add(new EventListener() {
			public void onEvent(Event e) {
				locationDeltas.add((LocationDelta) ((DeltaEvent) e).delta);
			}
		});
		// The new home reaches the Location as a delta with home set; the wait ends when that
		// delta arrives, and the resolved id follows it.
		myManager.setHomeId(spb);
		myManager.apply();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (LocationDelta d : locationDeltas) if (d.home) return true;
				return false;
			}
		});
		assertEquals(spb, home.getResolvedId());

		myManager.remove(ny);
		myManager.apply();
		// Index 3: delta 0 came from the adds, 1 from home and selection, 2 from the second home
		// change, and 3 from this remove.
		assertTrue(deltas.get(3).all);
		assertEquals("[" + spb + "]", myManager.getIds().toString());
		JSONObject json = new JSONObject();
		// Written and read back into a new manager, the home id and the selected ID_HOME survive
		// the round trip.
		myManager.writeJson(json);
		LocationManager restored = new LocationManager(RuntimeEnvironment.getApplication());
		restored.readJson(json);
		assertEquals(spb, restored.getHomeId());
		assertEquals(Location.ID_HOME, restored.getSelectedId());
	}

	@Test
	public void followerOfCancelledLeaderIsCancelledAndCacheHasNoError() throws Exception {
		// Two forced loads of the same request started back to back. Cancelling the first must
		// cancel the second without an error, and the cache node, if there is one, must hold no
		// error.
		WeatherLoadTask leader = new WeatherLoadTask(new WeatherRequest(SYDNEY, "forecast"));
		leader.setForce(true);
		leader.start();
		WeatherLoadTask follower = new WeatherLoadTask(new WeatherRequest(SYDNEY, "forecast"));
		follower.setForce(true);
		follower.start();
		leader.cancel();
		assertTrue(follower.isCancelled());
		assertNull(follower.getError());
		JSONObject node = WeatherManager.geti().getRequestNode(SYDNEY, "forecast", false);
		assertTrue(node == null || !node.has("error"));
	}

	@Test
	public void failedCurrentLoadKeepsProviderAndStation() throws Exception {
		// A good load first, so the server info has a provider and a station to compare against.
		loadLocation(SYDNEY);
		ServerLocationInfo server = LocationInfoCollection.geti().get(SYDNEY).getServerInfo();
		String provider = server.getCurrentProviderId();
		StationInfo station = server.getStationInfo();
		assertNotNull(provider);
		assertNotNull(station);
		WeatherLoadTask task = new WeatherLoadTask(new WeatherRequest(SYDNEY, "current"));
		task.setForce(true);
		// With the server stopped the forced load fails. The finally block restarts the server on
		// the port in YoServer's URL, so later requests reach it again.
		WeatherServer.stop();
		try {
			task.start();
			waitFor(() -> task.isFinished());
		} finally {
			WeatherServer.start(URI.create(YoServer.geti().getServerUrl()).getPort());
		}
		// The failure leaves the provider id and the station as the good load set them.
		assertNotNull(task.getError());
		server = LocationInfoCollection.geti().get(SYDNEY).getServerInfo();
		assertEquals(provider, server.getCurrentProviderId());
		assertEquals(station, server.getStationInfo());
		// the other cases find a good reply in the cache again
		WeatherLoadTask again = new WeatherLoadTask(new WeatherRequest(SYDNEY, "current"));
		again.setForce(true);
		again.start();
		waitFor(again::isFinished);
	}

	@Test
	public void southernPlaceHasSummerInJanuary() throws Exception {
		LocationInfo sydney = loadInfo(SYDNEY).getInfo();
		// Month 0 is January, when Sydney's season id is summer; in July (month 6) it is not.
		assertEquals(SeasonMap.SEASON_SUMMER, sydney.getSeasonId(new Date(126, 0, 15)));
		assertFalse(SeasonMap.SEASON_SUMMER.equals(sydney.getSeasonId(new Date(126, 6, 15))));
		assertEquals(LocationInfo.TRAFFIC_SIDE_LEFT, sydney.getTrafficSide());

		// Without a season map from the server, the latitude decides.
		LocationInfo noMap = LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(
				"{\"id\":\"1\",\"name\":\"South\",\"timeZone\":\"-3:00\",\"lat\":\"-34.6\",\"lon\":\"-58.4\"}"));
		assertEquals(SeasonMap.SEASON_SUMMER, noMap.getSeasonId(new Date(126, 0, 15)));
		assertEquals(SeasonMap.SEASON_WINTER, noMap.getSeasonId(new Date(126, 6, 15)));
		LocationInfo newYork = LocationInfoCollection.geti().get(yo.lib.model.location.LocationConstants.ID_NEW_YORK);
		// New York, in the north, gets winter in January.
		assertEquals(SeasonMap.SEASON_WINTER, newYork.getSeasonId(new Date(126, 0, 15)));
	}
}
