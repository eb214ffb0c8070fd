/*
 * Builds HUD widgets styled by YoTheme on a GL test stage and checks what they show from the stub
 * weather server. The inspector and location line are checked against Sydney, then New York; the
 * forecast panel and time bar against Sydney. setUp initialises the system context, server and
 * 24-hour time format, loads Sydney's info and weather, and then, on the GL thread, loads the UI
 * atlas and sets up the font atlas, a colour scheme and the theme. Checks gather every visible
 * TextField's text with texts and match it with find, number and minutes. Touches go straight to
 * the stage.
 */
package yo.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.font.TextField;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.classic.LocationLine;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.ui.timeBar.TimeBarCursor;
import yo.stubs.server.WeatherServer;

/**
 * The HUD widgets as YoTheme builds them, on a stage of the GL device stand-in, showing Sydney's
 * weather loaded from the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HudWidgetsTest {
	private static final String SYDNEY = "2147714";
	private static final String NEW_YORK = "5128581";

	private GLTestView myGl;
	private Location myLocation;
	private YoTheme myTheme;

	@Test
	public void inspectorShowsMomentWeatherInUserUnits() throws Exception {
		setUp();
		final ClassicInspector[] inspector = new ClassicInspector[1];
		final MomentModel[] mm = new MomentModel[1];
		final LocationLine locationLine = new LocationLine();
		LocationManager lm = myLocation.getLocationManager();
		// The selected id is Sydney before the inspector is built, and New York later.
		lm.setSelectedId(SYDNEY);
		onGl(() -> {
			// Metric, so the inspector is expected to show °C.
			UnitManager.geti().selectUnitSystem(UnitManager.SYSTEM_METRIC);
			mm[0] = new MomentModel(myLocation, "hud");
			mm[0].setEnabled(true);
			mm[0].apply();
			inspector[0] = new ClassicInspector(mm[0]);
			myGl.renderer.stage.addChild(inspector[0]);
			inspector[0].validate();
			Weather w = mm[0].weather;
			assertTrue(w.have);
			List<String> texts = texts(inspector[0]);
			// The signed integer before °C must equal the rounded temperature.
			assertEquals(Math.round(w.temperature.getValue()), number(find(texts, "°C"), "(-?\\d+)°C"), 0);
			assertEquals("Humidity " + Math.round(w.humidity.getValue()) + "%", find(texts, "Humidity"));
			String wind = find(texts, "Wind");
			// the server's wind may be calm at this place and hour
			assertTrue(wind, wind.contains(w.wind.speed.calm ? "Calm" : UnitManager.geti().formatAspect("wind_speed", w.wind.speed.getValue())));

			// Sydney on 15 January: sunrise about 18:58 UTC (day before), sunset about 09:10 UTC
			mm[0].moment.setLocalTime(new Date(126, 0, 15, 12, 0));
			mm[0].moment.apply();
			mm[0].apply();

			// the location line, attached again after a detach
			RsControl page = new RsControl();
			// Attach, detach, attach; the later text check runs against the second attachment.
			locationLine.attach(inspector[0], page);
			locationLine.detach();
			locationLine.attach(inspector[0], page);
		});
		// a newly selected place; the line's update is queued on the GL thread
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(NEW_YORK));
		info.start();
		waitFor(info::isFinished);
		lm.setSelectedId(NEW_YORK);
		// The line's update is queued on the GL thread, and the next onGl runs after it.
		lm.apply();
		onGl(() -> {
			assertEquals("New York City", ((TextField) locationLine.getView()).getText());
			inspector[0].validate();
			String line = find(texts(inspector[0]), "Sunrise");
			// The zone offset in minutes. For example, +11 hours gives 660, and (18 * 60 + 58 +
			// 660) % 1440 = 358, which reads 5:58. The tolerance is 10 minutes.
			int zone = Math.round(myLocation.getInfo().getTimeZone() * 60);
			assertEquals((18 * 60 + 58 + zone) % 1440, minutes(line), 10);
			// The substring starts at "Sunset", so minutes reads the sunset time and not the
			// sunrise.
			assertEquals((9 * 60 + 10 + zone) % 1440, minutes(line.substring(line.indexOf("Sunset"))), 10);
			// Back to live before switching units, so the next check compares the current weather.
			mm[0].moment.goLive();
			mm[0].moment.apply();
			mm[0].apply();
			UnitManager.geti().selectUnitSystem(UnitManager.SYSTEM_US);
		});
		onGl(() -> {
			inspector[0].validate();
			// Fahrenheit is C * 9 / 5 + 32; for example 20 °C gives 68.
			float f = mm[0].weather.temperature.getValue() * 9 / 5 + 32;
			assertEquals(Math.round(f), number(find(texts(inspector[0]), "°F"), "(-?\\d+)°F"), 0);

			// the wait screen's progress page, with the theme's fonts as the app sets them
			WaitScreen wait = new WaitScreen();
			wait.mediumFontStyle = myTheme.getMediumFontStyle();
			wait.smallFontStyle = myTheme.getSmallFontStyle();
			wait.temperatureFontStyle = myTheme.getTemperatureFontStyle();
			wait.setLocationManager(myLocation.getLocationManager());
			wait.setPage(wait.requestProgressPage());
			myGl.renderer.stage.addChild(wait);
			wait.getProgressPage().setLocationId(SYDNEY);
			wait.apply();
			// find throws unless "Loading..." is on the page, so this line is the assertion.
			find(texts(wait), "Loading...");
		});
	}

	@Test
	public void forecastTilesTapMovesMomentAndTimeBarCursorFollows() throws Exception {
		setUp();
		onGl(() -> {
			Stage stage = myGl.renderer.stage;
			float timeZone = myLocation.getInfo().getTimeZone();
			ForecastPanel panel = new ForecastPanel(myLocation);
			panel.getMoment().setTimeZone(timeZone);
			panel.setWidth(stage.getWidth());
			stage.addChild(panel);
			panel.validate();
			List<DayTile> tiles = new ArrayList<>();
			DisplayObjectContainer container = panel.getTileContainer();
			for (DisplayObject o : container.children) if (o instanceof DayTile) tiles.add((DayTile) o);
			// At least two tiles are needed, so a second tile exists to tap.
			assertTrue(tiles.size() >= 2);
			assertTrue(tiles.get(0).isToday);
			// a new round-top setting on the laid-out panel keeps the day strip filled
			panel.setRoundTop(!panel.isRoundTop());
			panel.validate();
			assertEquals(tiles.size(), container.children.size());
			DayTile second = tiles.get(1);
			second.validate();
			Date today = TimeUtil.createLocalTime(timeZone);
			// The second tile's day is one day after today in the location's time zone.
			assertEquals(1, TimeUtil.getDayDelta(second.getMoment().requestLocalTime(), today));
			assertEquals("Today", tiles.get(0).getTitleLabel().getText());

			// a tap on the second tile moves the panel's moment to that day
			Point p = DisplayUtil.localToGlobal(second, new Point(second.getWidth() / 2, second.getHeight() / 2));
			touch(stage, MotionEvent.ACTION_DOWN, p.x, p.y);
			touch(stage, MotionEvent.ACTION_UP, p.x, p.y);
			assertFalse(panel.getMoment().isLive());
			assertEquals(1, TimeUtil.getDayDelta(panel.getMoment().requestLocalTime(), today));

			// the time bar cursor stands at the moment's hour and tells live from a chosen time
			MomentModel mm = new MomentModel(myLocation, "bar");
			TimeBar bar = new TimeBar(myLocation, mm);
			bar.getMoment().setTimeZone(timeZone);
			bar.setWidth(stage.getWidth());
			stage.addChild(bar);
			bar.validate();
			TimeBarCursor cursor = bar.getCursor();
			assertTrue(cursor.isLive());
			Date evening = TimeUtil.clone(today);
			TimeUtil.setRealHour(evening, 18);
			// Evening is 18:00 tomorrow.
			evening.setTime(evening.getTime() + TimeUtil.MS_IN_DAY);
			bar.getMoment().setLocalTime(evening);
			bar.getMoment().apply();
			assertFalse(cursor.isLive());
			float m = bar.sideMargin;
			// 18:00 is three quarters of the day. For example, width 480 with margin 10 gives
			// floor(10 + 460 * 0.75) = 355, within 1.
			assertEquals(Math.floor(m + (bar.getWidth() - 2 * m) * 0.75f), cursor.getX(), 1);

			// a place whose forecast is a single point, so the last, over these days: every label,
			// fillers too, shows its 3.4 as 3; the forecast is given before the id, so it is all
			// that the place reads
			UnitManager.geti().selectUnitSystem(UnitManager.SYSTEM_METRIC);
			// The single interval runs from a day before today to three days after it.
			String start = TimeUtil.formatIsoDateAndTime(new Date(today.getTime() - TimeUtil.MS_IN_DAY));
			String end = TimeUtil.formatIsoDateAndTime(new Date(today.getTime() + 3 * TimeUtil.MS_IN_DAY));
			Location place = new Location(myLocation.getLocationManager(), "one point");
			place.weather.forecast.setDebugJson(new JSONObject("{intervals: {interval: [{start: '" + start + "', finish: '" + end + "', temperature: {value: '3.4'}}]}}"));
			place.setLocationId(SYDNEY);
			TimeBar bar2 = new TimeBar(place, new MomentModel(place, "bar2"));
			bar2.getMoment().setTimeZone(timeZone);
			bar2.getMoment().setLocalTime(evening);
			bar2.setWidth(stage.getWidth());
			stage.addChild(bar2);
			bar2.validate();
			List<String> labels = texts(bar2.getTemperatureLayer());
			assertTrue(labels.toString(), labels.size() >= 2);
			// The first integer in each label must be 3.
			for (String s : labels) assertEquals(labels.toString(), 3, number(s, "(-?\\d+)"));
		});
	}

	private void setUp() throws Exception {
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		int port = WeatherServer.start(0);
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		// A 24-hour format keeps times as h:mm with no AM or PM, which minutes relies on.
		RsSystemContext.geti().setTimeFormat(TimeUtil.convertSimpleTimeFormat("24"));
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(SYDNEY));
		info.start();
		waitFor(info::isFinished);
		myLocation = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		myLocation.setLocationId(SYDNEY);
		myLocation.weather.reload(false);
		// Waits for info, current weather and forecast, since each arrives on its own through the
		// main looper.
		waitFor(() -> myLocation.getInfo() != null && myLocation.weather.current.have() && myLocation.weather.forecast.have());

		myGl = new GLTestView();
		// The stage exists only once the surface does.
		myGl.runUntil(() -> {}, () -> myGl.renderer.stage != null);
		final TextureAtlasLoadTask[] task = new TextureAtlasLoadTask[1];
		myGl.runUntil(() -> {
			task[0] = new TextureAtlasLoadTask(myGl.renderer, "ui/atlas");
			task[0].start();
		}, () -> task[0] != null && task[0].isFinished());
		onGl(() -> {
			assertNotNull("" + task[0].getError(), task[0].getAtlas());
			Stage stage = myGl.renderer.stage;
			// The library instance is bound to the GL thread, the current thread inside onGl.
			YoLibrary lib = YoLibrary.instantiate(Thread.currentThread());
			lib.uiAtlas = task[0].getAtlas();
			// Fonts come from the UI atlas, so TextFields can lay out text.
			stage.getFontAtlas().setup(myGl.renderer.getTextureManager(), lib.uiAtlas);
			UiManager ui = stage.getUiManager();
			HashMap<String, Object> scheme = new HashMap<>();
			scheme.put("color", 0xffffff);
			scheme.put("minorColor", 0xdddddd);
			scheme.put("backgroundColor", 0x333333);
			scheme.put("darkBackgroundColor", 0x111111);
			scheme.put("alpha", 1f);
			scheme.put("backgroundAlpha", 0.5f);
			ui.setScheme(scheme);
			myTheme = new YoTheme(ui);
			ui.theme = myTheme;
		});
	}

	private static List<String> texts(DisplayObject o) {
		List<String> out = new ArrayList<>();
		// An invisible object is skipped along with all its children.
		if (!o.isVisible()) return out;
		if (o instanceof TextField) out.add(((TextField) o).getText());
		if (o instanceof DisplayObjectContainer) {
			for (DisplayObject c : ((DisplayObjectContainer) o).children) out.addAll(texts(c));
		}
		return out;
	}

	private static String find(List<String> texts, String part) {
		// Null texts are skipped; a miss fails with the whole list in the message.
		for (String s : texts) if (s != null && s.contains(part)) return s;
		throw new AssertionError(part + " not in " + texts);
	}

	private static int number(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue(s, m.find());
		return Integer.parseInt(m.group(1));
	}

	private static int minutes(String s) {
		Matcher m = Pattern.compile("(\\d+):(\\d\\d)").matcher(s);
		assertTrue(s, m.find());
		// The first h:mm in the string, as minutes after midnight: "5:58" gives 358.
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	private static void touch(Stage stage, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		stage.onTouchEvent(e, 0);
		e.recycle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			// Gives up after 60 s; each round idles the main looper so callbacks posted there run.
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	interface Work {
		void run() throws Exception;
	}

	/**
	 * Runs work on the GL thread, after what that thread had queued before.
	 */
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
}
