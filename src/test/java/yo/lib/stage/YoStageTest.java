/*
 * Builds the stage the way a host does, for the sky landscape in Sydney, and feeds a hand-made
 * Weather into the moment model so each test decides the clouds, precipitation, thunder and hour.
 * setUp chains the steps inside one runUntil: create the model and stage, load the core textures,
 * and from their finish callback run init and start the landscape load. It then selects the
 * landscape, attaches the stage, sizes it and waits until the classic sky shows. show() changes
 * the weather and the hour and waits for the model to take them; the tests then read the sky's
 * display objects, or the crickets' loop state through reflection.
 */
package yo.lib.stage;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.gl.GLTestView;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.Task;
import rs.lib.time.TimeUtil;
import yo.host.view.YoStageController;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.sky.ClassicSky;
import yo.stubs.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stage as a host makes it (YoStageController.create, core textures, a landscape by id), on
 * the GL thread of the device stand-in, with the moment's weather set by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class YoStageTest {
	private static final String SYDNEY = "2147714";
	private GLTestView myGl;
	private YoStage myStage;
	private MomentModel myModel;
	/**
	 * The same object given to setDebugWeather; show changes it in place and then invalidates the
	 * controller.
	 */
	private Weather myWeather = new Weather();
	/**
	 * Counts thunder start events from the stage model.
	 */
	private int myBolts;

	@Before
	public void setUp() throws Exception {
		myGl = new GLTestView();
		int port = WeatherServer.start(0);
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		final ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(SYDNEY));
		info.start();
		waitFor(() -> info.isFinished());
		assertNull(info.getError());
		final Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		location.setLocationId(SYDNEY);
		final LandscapeLoadTask[] load = new LandscapeLoadTask[1];
		myGl.runUntil(() -> {
			myModel = new MomentModel(location, "stage");
			myWeather.have = true;
			myWeather.temperature.setValue(20);
			myModel.weatherController.setDebugWeather(myWeather);
			myStage = YoStageController.create(NativeLandscapes.ID_LANDSCAPE_SKY, myModel, myGl.renderer, null);
			// The listener is added before any weather is shown, so no strike is missed.
			myStage.getModel().thunder.onStart.add(e -> myBolts++);
			final Task core = myStage.getCoreTextures().requestLoadTask();
			// init and the landscape load run only after the core textures have finished loading.
			core.onFinishCallback = e -> {
				myStage.init();
				load[0] = new LandscapeLoadTask(myStage, NativeLandscapes.ID_LANDSCAPE_SKY);
				load[0].start();
			};
			core.start();
		}, () -> load[0] != null && load[0].isFinished());
		assertNull(load[0].getError());
		// Ends when the classic sky's content shows and its scale is 480 / 1024 = 0.46875, the 480
		// px width set here.
		myGl.runUntil(() -> {
			myStage.selectLandscape(load[0].landscape);
			myGl.renderer.stage.addChild(myStage);
			myStage.setSize(480, 320);
		}, () -> myStage.getClassicSky().isContentVisible() && myStage.getClassicSky().getScaleX() == 480 / 1024f);
	}

	/**
	 * Polls with a 60 s limit, idling the main looper between checks.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Sets the weather and the local hour in Sydney, then waits for the stage to show it.
	 */
	private void show(String clouds, String precipitation, boolean storm, int hour) throws Exception {
		myGl.runUntil(() -> {
			myWeather.sky.clouds.value = clouds;
			myWeather.sky.precipitation.mode = precipitation;
			// An intensity is set only when there is precipitation; clear weather gets null for
			// both.
			myWeather.sky.precipitation.intensity = precipitation == null ? null : "regular";
			myWeather.sky.thunderstorm.setValue(storm);
			// The current local time in the moment's zone, moved to the given hour at minute 0.
			Date local = TimeUtil.createLocalTime(myModel.moment.getTimeZone());
			local.setHours(hour);
			local.setMinutes(0);
			myModel.moment.setLocalTime(local);
			myModel.moment.apply();
			// invalidate makes the weather controller read the changed debug weather again.
			myModel.weatherController.invalidate();
		}, () -> clouds.equals(myModel.weather.sky.clouds.getValue()));
		// The wait only proves that the model changed; the pause and the looper idle give the
		// stage time to show it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void weatherAndNightShowInTheSky() throws Exception {
		ClassicSky sky = myStage.getClassicSky();
		assertSame(myStage.getLandscape(), sky.parent);
		show("clear", null, false, 1);
		assertTrue(sky.starsContainer.isVisible());
		// The moon's visibility must match its elevation above -2.
		assertEquals(myModel.astro.sunMoonState.moonPosition.elevation > -2, sky.moon.isVisible());
		assertFalse(sky.sun.isVisible());
		// Clear weather means no precipitation children.
		assertEquals(0, sky.precipitation.children.size());

		show("overcast", "rain", true, 13);
		assertFalse(sky.starsContainer.isVisible());
		assertTrue(sky.precipitation.children.size() > 0);
		// a storm strikes a bolt every 2 to 17 s
		long end = System.currentTimeMillis() + 20000;
		while (myBolts == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		// The bolt counter must have moved within 20 s.
		assertTrue(myBolts > 0);

		// Back to clear at the same hour: the sun shows and the precipitation is emptied.
		show("clear", null, false, 13);
		assertTrue(sky.sun.isVisible());
		assertEquals(0, sky.precipitation.children.size());
	}

	@Test
	public void cricketsSingByWeatherAndHour() throws Exception {
		final UniversalSoundContext[] c = new UniversalSoundContext[1];
		final CricketSoundController[] crickets = new CricketSoundController[1];
		myGl.runUntil(() -> {
			c[0] = new UniversalSoundContext(new RsSoundManager(RuntimeEnvironment.getApplication(), "sound"), myStage.getModel());
			crickets[0] = new CricketSoundController(c[0]);
		}, () -> crickets[0] != null);
		show("clear", null, false, 1);
		// Crickets sing on a clear night, fall silent in rain at night, and stay silent on a clear
		// day.
		assertTrue(cricketsRun(c[0], crickets[0]));
		show("overcast", "rain", false, 1);
		assertFalse(cricketsRun(c[0], crickets[0]));
		show("clear", null, false, 13);
		assertFalse(cricketsRun(c[0], crickets[0]));
	}

	/**
	 * After the sound context reads the stage model and the controller updates, returns the
	 * private myIsRunning of the controller's private myLoop, read by reflection. result[1] only
	 * marks that the work ran, and checked reflection exceptions are rethrown unchecked.
	 */
	private boolean cricketsRun(UniversalSoundContext c, CricketSoundController crickets) throws Exception {
		final boolean[] result = new boolean[2];
		myGl.runUntil(() -> {
			try {
				c.readStageModel();
				crickets.update();
				Field f = CricketSoundController.class.getDeclaredField("myLoop");
				f.setAccessible(true);
				Field running = RsGaplessLoop.class.getDeclaredField("myIsRunning");
				running.setAccessible(true);
				result[0] = running.getBoolean(f.get(crickets));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			result[1] = true;
		}, () -> result[1]);
		return result[0];
	}
}
