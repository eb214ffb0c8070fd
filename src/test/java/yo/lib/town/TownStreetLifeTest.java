/*
 * Loads the town landscape for Sydney through YoStage with a debug weather of 15 degrees. It then
 * drives its street life, town hall clock, night light and seasonal New Year tree at chosen local
 * times. load builds the GL view, stub server, location and stage, and waits until the street life
 * has a men controller. setTime moves the local clock and waits until the stage model reports that
 * hour with temperature provided. Street work runs through onGl, and tick advances the stage
 * ticker by hand in 100 ms steps, so walking depends on ticks rather than wall time.
 */
package yo.lib.town;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import rs.lib.Range;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.Task;
import rs.lib.time.Ticker;
import yo.lib.effects.newyearTree.NewyearTreePart;
import yo.lib.landscape.town.TownLandscape;
import yo.lib.landscape.town.secondLine.HouseLine2;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.town.car.Car;
import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.man.Boy;
import yo.lib.town.man.DoorwayScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManColor;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.ManVerticalWalkScript;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;
import yo.stubs.server.WeatherServer;

import static org.junit.Assert.*;

/**
 * The town landscape as YoStage loads it, at set local times, with the street life it runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TownStreetLifeTest {
	private static final String SYDNEY = "2147714";
	private GLTestView myGl;
	private MomentModel myMomentModel;
	private TownLandscape myTown;
	/**
	 * Handed to the moment model as debug weather in load, with have set and temperature 15.
	 */
	private Weather myWeather = new Weather();

	@Test
	public void menAndCarsFollowHourlyTargetsAndWalkTheirRoutes() throws Exception {
		// Friday 13 March 2026: 9:00 wants 8 men and 4 cars, 23:00 wants 2 and 2
		load(new Date(126, 2, 13, 9, 0));
		onGl(() -> {
			// cafe guests count among the men on the street
			assertEquals(8, countRouteMen() + count(ManCafeScript.class));
			assertEquals(4, count(Car.class));
			// every man on the street has drawn a skin tone
			for (DisplayObject d : streetLife().getContentDob().children) {
				int tone = d instanceof Man ? ((Man) d).getManBody().skinTone : 0xffffff;
				assertTrue("a man has a skin tone", tone == 0xffffff || tone == ManColor.SKIN_BLACK);
			}
			Man man = routeMen().get(0);
			float x = man.getX(), z = man.getZ();
			tick(50);
			// 50 ticks is 5 s of ticker time. A man who has left the street and been disposed also
			// counts as having moved.
			assertTrue("the man walks", man.isDisposed() || man.getX() != x || man.getZ() != z);

			DoorwayLocation door = null;
			// The last free doorway in list order.
			for (DoorwayLocation d : streetLife().getDoorwayLocations()) if (!d.isBusy()) door = d;
			Man walker = streetLife().getMenController().randomise(1);
			StreetLocation from = new StreetLocation();
			from.road = door.road;
			// Starts 30 vector-scaled units right of the door, on the door's road at its z1, so
			// the route ends at that door after a short walk.
			from.x = door.x + 30 * myTown.getVectorScale();
			from.z = door.road.z1;
			walker.runScript(new ManRouteScript(walker, streetLife().getMenController().randomiseRoute(from, door)));
			// At most 20 rounds of 5 ticks, 10 s of ticker time, for the walker to switch to a
			// DoorwayScript.
			for (int i = 0; i < 20 && !(walker.getScript() instanceof DoorwayScript); i++) tick(5);
			assertTrue("he reaches the door", walker.getScript() instanceof DoorwayScript);
			assertTrue(door.isBusy() && door.door.isOpened());
			// Another 10 s of ticker time: the man goes in, is disposed, and frees the doorway.
			tick(100);
			assertTrue("and goes in", walker.isDisposed() && !door.isBusy());

			// a cancelled vertical walk no longer hears the walk's loops
			Man climber = streetLife().getMenController().randomise(1);
			ManVerticalWalkScript walk = new ManVerticalWalkScript(climber);
			walk.setTargetZ(climber.getZ() + 100);
			climber.runScript(walk);
			// Cancelled before the listener is added. Advancing the armature would fire control
			// points if the script still listened.
			walk.cancel();
			int[] points = {0};
			climber.onControlPoint.add(e -> points[0]++);
			climber.getBody().getCurrentArmature().advanceTime(10);
			assertEquals(0, points[0]);
		});
		setTime(new Date(126, 2, 13, 23, 0));
		onGl(() -> {
			// The street is cleared first, so the count reflects the 23:00 target and not men left
			// from the morning.
			streetLife().clear();
			streetLife().getMenController().saturate();
			assertEquals(2, countRouteMen() + count(ManCafeScript.class));
		});
	}

	@Test
	public void nightAndDeepColdSendAdultsHome() throws Exception {
		load(new Date(126, 2, 13, 12, 0));
		onGl(() -> {
			// Feels-like temperature alone is set to deep cold at midday, so the cold alone
			// decides.
			myTown.getStageModel().getWeather().feelsLikeTemperature.safeValue = -35;
			assertTrue("in deep cold adults go home", adultsGoHome());
		});
		setTime(new Date(126, 2, 13, 23, 30));
		onGl(() -> {
			// At night the feels-like value goes back to mild, so the hour alone decides.
			myTown.getStageModel().getWeather().feelsLikeTemperature.safeValue = 10;
			assertTrue("at night adults go home", adultsGoHome());
		});
	}

	@Test
	public void cafeTakesGuestsOnlyWhenOpenInGoodWeather() throws Exception {
		// Friday 21:00: the cafe is open and takes guests (how many of its three chairs is random)
		load(new Date(126, 2, 13, 21, 0));
		onGl(() -> {
			// Precipitation mode is cleared and feels-like set mild, which counts as good weather
			// here.
			myTown.getStageModel().getWeather().sky.precipitation.mode = null;
			myTown.getStageModel().getWeather().feelsLikeTemperature.safeValue = 15;
			streetLife().clear();
			streetLife().getMenController().saturate();
			assertTrue("open cafe in good weather takes guests", count(ManCafeScript.class) > 0);
			myTown.getStageModel().getWeather().sky.precipitation.mode = "rain";
			streetLife().clear();
			streetLife().getMenController().saturate();
			assertEquals(0, count(ManCafeScript.class));
		});
		// At 6:00 the cafe is closed, and no guests are seated even in dry weather.
		setTime(new Date(126, 2, 13, 6, 0));
		onGl(() -> {
			myTown.getStageModel().getWeather().sky.precipitation.mode = null;
			assertFalse(streetLife().getCafe().isOpen());
			streetLife().clear();
			streetLife().getMenController().saturate();
			assertEquals(0, count(ManCafeScript.class));
		});
	}

	@Test
	public void clockHandsShowLocalTime() throws Exception {
		load(new Date(126, 2, 13, 15, 30));
		onGl(() -> {
			assertNotNull(myTown.houseLine2.getClock());
			DisplayObjectContainer townHall = (DisplayObjectContainer) myTown.houseLine2.getContentDob().getChildByName("townHall");
			DisplayObjectContainer clock = (DisplayObjectContainer) townHall.getChildByName("clock");
			// The hour hand turns 30 degrees an hour: 15.5 * 30 = 465 degrees, about 8.116 rad.
			// The minute hand turns 6 degrees a minute: 30 * 6 = 180 degrees, or pi.
			assertEquals(15.5 * 30 * Math.PI / 180, clock.getChildByName("hour_handle").getRotation(), 1e-3);
			assertEquals(30 * 6 * Math.PI / 180, clock.getChildByName("minute_handle").getRotation(), 1e-3);
		});
		// at night the town hall body takes the night light, as the rest of its line
		setTime(new Date(126, 2, 13, 23, 0));
		onGl(() -> {
			float[] night = new float[8];
			// Fills eight floats with the stage's transform for the line's distance on ground
			// material. The hall body must carry exactly that transform.
			myTown.getStageModel().findColorTransform(night, HouseLine2.DISTANCE, LightModel.MATERIAL_GROUND);
			DisplayObjectContainer townHall = (DisplayObjectContainer) myTown.houseLine2.getContentDob().getChildByName("townHall");
			assertArrayEquals(night, townHall.getChildByName("body").getColorTransform(), 1e-6f);
		});
	}

	@Test
	public void newYearTreeStandsFrom15DecemberAndGoesWithTheSeason() throws Exception {
		load(new Date(126, 11, 20, 12, 0));
		DisplayObject[] tree = new DisplayObject[1];
		// Polled, since the tree part may appear only after the landscape has attached its
		// seasonal parts.
		waitFor(() -> {
			onGl(() -> tree[0] = newYearTree());
			return tree[0] != null;
		});
		assertNotNull(((DisplayObjectContainer) tree[0]).getChildByName("branches"));
		String summer = myTown.getLandSeasonBook().getSeasonSpriteTree().getBaseTexture().getPath();
		// 20 July is cool in Sydney, no summer: the land's parts attach to the new season's tree
		setTime(new Date(127, 6, 20, 15, 0));
		String[] season = new String[1];
		waitFor(() -> {
			// Null while seasons are loading, so the wait continues until a finished, different
			// texture is in place.
			onGl(() -> season[0] = myTown.isSeasonLoading() ? null : myTown.getLandSeasonBook().getSeasonSpriteTree().getBaseTexture().getPath());
			return season[0] != null && !season[0].equals(summer);
		});
		onGl(() -> assertNull(newYearTree()));
	}

	/** The tree the New Year part shows, or null. */
	private DisplayObject newYearTree() {
		for (LandscapePart p : streetLife().getChildren()) {
			if (p instanceof NewyearTreePart) return p.getContentDob().getChildByName("newyearTree");
		}
		return null;
	}

	/**
	 * Spawns men by entrance one at a time: none is a child, and some end their walk at a doorway.
	 */
	private boolean adultsGoHome() throws Exception {
		// Reflection reads the script's private route to see where it ends.
		Field f = ManRouteScript.class.getDeclaredField("myRoute");
		f.setAccessible(true);
		boolean home = false;
		// Spawning is random, so 30 rounds make it likely that at least one route ends at a
		// doorway.
		for (int i = 0; i < 30; i++) {
			streetLife().clear();
			streetLife().getMenController().spawn(true);
			for (Man man : routeMen()) {
				assertFalse(man instanceof Boy);
				List<?> route = (List<?>) f.get(man.getScript());
				if (route.get(route.size() - 1) instanceof DoorwayLocation) home = true;
			}
		}
		return home;
	}

	private void tick(int times) {
		Ticker ticker = myTown.getStageModel().ticker;
		for (int i = 0; i < times; i++) {
			// Every dispatch reports the same 100 ms step.
			ticker.lastDeltaMs = 100;
			ticker.onTick.dispatch(null);
		}
	}

	private StreetLife streetLife() {
		return myTown.streetLife;
	}

	private List<Man> routeMen() {
		List<Man> men = new ArrayList<>();
		for (DisplayObject d : streetLife().getContentDob().children) {
			if (d instanceof Man && ((Man) d).getScript() instanceof ManRouteScript) men.add((Man) d);
		}
		return men;
	}

	private int countRouteMen() {
		return routeMen().size();
	}

	private int count(Class<?> c) {
		int n = 0;
		for (DisplayObject d : streetLife().getContentDob().children) {
			// Counts children that are of the class, and men whose script is of it.
			// count(Car.class) counts cars; count(ManCafeScript.class) counts seated guests.
			if (c.isInstance(d) || (d instanceof Man && c.isInstance(((Man) d).getScript()))) n++;
		}
		return n;
	}

	private void load(Date localTime) throws Exception {
		myGl = new GLTestView();
		int port = WeatherServer.start(0);
		// Only the first test in the JVM points YoServer at a port; later tests keep that address.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(SYDNEY));
		info.start();
		waitFor(info::isFinished);
		Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		location.setLocationId(SYDNEY);
		LandscapeLoadTask[] load = new LandscapeLoadTask[1];
		YoStage[] stage = new YoStage[1];
		myGl.runUntil(() -> {
			myMomentModel = new MomentModel(location, "town");
			myWeather.have = true;
			myWeather.temperature.setValue(15);
			myMomentModel.weatherController.setDebugWeather(myWeather);
			myMomentModel.moment.setLocalTime(localTime);
			stage[0] = new YoStage(myMomentModel, myGl.renderer, new Range(480, 800), new RsSoundManager(RuntimeEnvironment.getApplication(), "sound"));
			// Set before core textures load, so the stage model carries it from the start.
			stage[0].getModel().clipDir = "clip";
			Task core = stage[0].getCoreTextures().requestLoadTask();
			// init and the town load are chained on the core textures finishing, all on the GL
			// thread.
			core.onFinishCallback = e -> {
				stage[0].init();
				load[0] = new LandscapeLoadTask(stage[0], "com.yowindow.town");
				load[0].start();
			};
			core.start();
		}, () -> load[0] != null && load[0].isFinished());
		assertNull(load[0].getError());
		myTown = (TownLandscape) load[0].landscape;
		myGl.runUntil(() -> {
			stage[0].selectLandscape(myTown);
			myGl.renderer.stage.addChild(stage[0]);
			// The men controller exists once the street life is attached.
			stage[0].setSize(480, 320);
		}, () -> streetLife().getMenController() != null);
	}

	private void setTime(Date localTime) throws Exception {
		myGl.runUntil(() -> {
			myMomentModel.moment.setLocalTime(localTime);
			myMomentModel.weatherController.invalidate();
		}, () -> myTown.getStageModel().getWeather().temperature.isProvided()
				&& myTown.getStageModel().moment.getLocalRealHour() == localTime.getHours() + localTime.getMinutes() / 60f);
	}

	private interface Work {
		void run() throws Exception;
	}

	private void onGl(Work work) throws Exception {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		myGl.runUntil(() -> {
			try {
				work.run();
			} catch (Throwable t) {
				failure.set(t);
			}
			done.set(true);
		}, done::get);
		if (failure.get() != null) throw new AssertionError(failure.get());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives up after 60 s. Each round idles the main looper, so work posted there runs while
		// the test waits.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
