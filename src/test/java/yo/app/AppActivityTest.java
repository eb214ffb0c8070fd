/*
 * Runs the whole launcher under Robolectric and drives it the way a user would: location, weather,
 * share, alarms, tutorials, licence, settings and the organizers. Every test starts with launch(),
 * which sets up permission and GPS, builds AppActivity, hands over a 480×800 GL surface and keeps
 * feeding fixes until the app has started and the splash and wait screens are gone. The scene
 * lives on the GL thread, so onGl queues a Callable there and polls for its result. waitFor
 * advances the main looper in 20 ms steps for up to 60 s of wall time. Child activities are built
 * from the intents their parent started, and their results go back through receiveResult.
 * Singletons outlive a test, so the @After method clears what the user chose.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.deskclock.provider.Alarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import gldevice.GLDevice;
import rs.lib.D;
import rs.lib.controls.RsButton;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;
import yo.app.activity.AppActivity;
import yo.app.activity.OverflowMenuController;
import yo.app.alarm.AlarmScheduler;
import yo.app.debug.DebugReceiver;
import yo.app.view.AppGLSurfaceView;
import yo.daydream.DreamTestActivity;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerItem;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSuggestionProvider;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.host.ui.options.AbstractSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.PictureLandscape;
import yo.lib.stage.landscape.StubLandscape;
import yo.lib.system.gallery.LandscapeGallery;
import yo.skyeraser.SkyMaskTest;
import yo.lib.model.weather.model.Precipitation;
import yo.stubs.server.WeatherServer;

/**
 * The launcher as a user starts it: server replacement on a free port, the GL surface from the
 * device stand-in, the location permission granted and a GPS fix in Sydney (or denied). Bitmaps
 * are real (photos are decoded and drawn).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {
	/**
	 * Location ids as the local weather server knows them; the home found from the GPS fix is
	 * SYDNEY, and NEW_YORK is the home when location is denied.
	 */
	private static final String SYDNEY = "2147714";
	private static final String NEW_YORK = "5128581";

	/**
	 * Set by every launch; the helpers that read it (stageShows, shareText, menuItems, onGl
	 * without a thread) work only after launch.
	 */
	private AppActivity myActivity;

	/** Counts the sounds that pools on the alarm stream load. */
	@Implements(SoundPool.class)
	public static class ShadowAlarmSoundPool extends ShadowSoundPool {
		/**
		 * Static, never reset, and shared by every shadowed pool; each alarm-stream load adds one
		 * and returns the new count as the sound id, so ids start at 1.
		 */
		static int alarmLoads;
		/**
		 * The real SoundPool behind this shadow, read for the attributes it was built with.
		 */
		@RealObject SoundPool myPool;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Reads the pool's private mAttributes field by reflection; getVolumeControlStream
			// maps the attributes' usage to a stream, and alarm usage maps to STREAM_ALARM.
			AudioAttributes attributes = ReflectionHelpers.getField(myPool, "mAttributes");
			// A null descriptor or a pool on another stream gets 0 and leaves the count unchanged.
			return afd != null && attributes.getVolumeControlStream() == AudioManager.STREAM_ALARM ? ++alarmLoads : 0;
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port; start returns the port it took.
		int port = WeatherServer.start(0);
		// YoServer is a singleton that outlives a test, so only the first test in the JVM creates
		// it, with that test's port.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		// Location lookups go to the same URL as weather.
		YoServer.geti().locationServerUrl = YoServer.geti().getServerUrl();
	}

	@After
	public void forgetUserChoices() {
		// a load that the test's app left running would keep the next test's reloads waiting
		for (String request : new String[] {"current", "forecast"}) {
			// findLoadTask gives null when no load of that kind is running for Sydney.
			rs.lib.task.Task left = yo.lib.model.weather.WeatherManager.geti().findLoadTask(SYDNEY, request);
			if (left != null) left.cancel();
		}
		// location infos outlive a test: the next launch takes the default landscape, the server's name and station again
		LocationInfo newYork = LocationInfoCollection.geti().get(NEW_YORK);
		if (newYork != null) newYork.setLandscape(null);
		LocationInfo sydney = LocationInfoCollection.geti().get(SYDNEY);
		// Sydney's info exists only once something has loaded it; when it is missing there is
		// nothing to reset.
		if (sydney == null) return;
		sydney.setLandscape(null);
		sydney.setName(null);
		sydney.setStationInfo(null);
	}

	@AfterClass
	public static void stopServer() {
		// Runs once, after every test of the class.
		WeatherServer.stop();
	}

	@Test
	public void firstLaunchFindsLocationAndShowsScene() throws Exception {
		launch();
		App app = myActivity.getApp();
		assertEquals(View.GONE, myActivity.findViewById(R.id.splash_view).getVisibility());
		// The home id comes from the GPS fix that launch keeps simulating.
		assertEquals(SYDNEY, Host.geti().getModel().getLocationManager().getHomeId());
		// The checks run on the GL thread because the stage is changed there; a failed assertion
		// inside is handed back by onGl as an AssertionError.
		List<String> texts = onGl(() -> {
			assertNotNull(app.getView().screen.yostage.getLandscape());
			assertTrue(app.getModel().getMomentModel().weather.have);
			assertFalse(app.getView().waitScreen.isVisible());
			return texts(app.getView().getStage());
		});
		// The text list is the failure message, so a failure shows everything the stage had on
		// view.
		assertTrue(texts.toString(), texts.stream().anyMatch(s -> s != null && s.contains("Sydney")));
		// Matches any visible text holding digits followed by a degree sign, such as "23°" or
		// "-4°C".
		assertTrue(texts.toString(), texts.stream().anyMatch(s -> s != null && s.matches(".*-?\\d+°.*")));
	}

	@Test
	public void overflowMenuItemsFollowConditions() throws Exception {
		launch();
		// Sydney is outside the USA and this is the first launch: no radar, no rate offer.
		List<String> items = menuItems();
		// Report issue always ends the list.
		assertEquals("Report issue", items.get(items.size() - 1));
		assertTrue(items.toString(), items.contains("Update Weather") && items.contains("Share") && items.contains("Settings"));
		assertFalse(items.toString(), items.contains("Radar") || items.contains("Rate YoWindow"));

		// 30 launches are enough for the rate offer to appear.
		OptionsGeneral.setLaunchCount(30);
		// New York's info is fetched before it is selected, so selecting it leads to a place the
		// app already knows.
		loadInfo(NEW_YORK);
		Host.geti().getModel().getLocationManager().setSelectedId(NEW_YORK);
		// menuItems opens the menu again, so the list reflects the new place and launch count.
		items = menuItems();
		assertTrue(items.toString(), items.contains("Radar") && items.contains("Rate YoWindow"));
	}

	/**
	 * Shares at three moments and checks the heading of the shared text for each: live, later the
	 * same day, and days ahead.
	 */
	@Test
	public void shareSendsPictureWithTextForTodayAndForecast() throws Exception {
		launch();
		String live = shareText();
		// A live share starts with the place name on a line of its own.
		assertTrue(live, live.startsWith("Sydney\n") && live.contains("°"));
		// One hour ahead is today's forecast, or tomorrow's when the hour crosses midnight; both
		// headings are accepted.
		moveMoment(3600 * 1000L);
		String today = shareText();
		assertTrue(today, today.startsWith("Today in Sydney (forecast)") || today.startsWith("Tomorrow in Sydney (forecast)"));
		// Three more days ahead, the heading names the day: "Weather forecast for <day> in
		// Sydney".
		moveMoment(3 * 24 * 3600 * 1000L);
		String forecast = shareText();
		assertTrue(forecast, forecast.startsWith("Weather forecast for ") && forecast.contains(" in Sydney"));
	}

	@Test
	public void timeMovesBackToLiveAndHomeAfterLocationChange() throws Exception {
		ActivityController<AppActivity> controller = launch();
		App app = myActivity.getApp();
		// The same Moment object is read again later, so its isLive follows every later change.
		Moment moment = onGl(() -> app.getModel().getMomentModel().moment);
		// the time bar and a swipe set the moment; the Live button animates back to now
		onGl(() -> { app.getMomentController().setInstantLocalTimeMs(moment.getLocalTimeMs() + 5 * 3600 * 1000L); return true; });
		assertFalse(onGl(moment::isLive));
		// The Live button is found by name and its action is fired directly, with no touch.
		onGl(() -> { ((RsButton) find(app.getView().getStage(), "yo-live-button")).onAction.dispatch(null); return true; });
		// The return to now is animated, so the test waits instead of asserting at once.
		waitFor(() -> onGl(moment::isLive));
		// another place: its weather loads; 60 s away bring back live and home
		loadInfo(NEW_YORK);
		// it has a landscape of its own, and a failed load left the stage empty (as a selection clears it before loading)
		LocationInfoCollection.geti().get(NEW_YORK).setLandscape(NativeLandscapes.ID_LANDSCAPE_SEASIDE);
		// The selection runs on the GL thread, as the app's own calls do.
		onGl(() -> { app.getView().screen.yostage.selectLandscape(null); app.atomicSelectLocation(NEW_YORK, true); return true; });
		// Ready only when the resolved location is New York, its weather has arrived and the stage
		// shows the seaside landscape set just before.
		waitFor(() -> onGl(() -> NEW_YORK.equals(app.getModel().getLocation().getResolvedId()) && app.getModel().getMomentModel().weather.have
				&& app.getView().screen.yostage.getLandscape() != null
				&& NativeLandscapes.ID_LANDSCAPE_SEASIDE.equals(app.getView().screen.yostage.getLandscape().info.getId())));
		List<String> texts = onGl(() -> texts(app.getView().getStage()));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t != null && t.contains("New York")));
		// The moment leaves live again, so that the return after the pause can be seen.
		onGl(() -> { app.getMomentController().setInstantLocalTimeMs(moment.getLocalTimeMs() + 5 * 3600 * 1000L); return true; });
		controller.pause().stop();
		// 61 s of looper time is just past the 60 s after which the app goes back to live and
		// home.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		controller.start().resume();
		// Both the live moment and the Sydney home must be back.
		waitFor(() -> onGl(() -> moment.isLive() && SYDNEY.equals(app.getModel().getLocation().getResolvedId())));
		// Back while live leaves the window, and its teardown runs through
		myActivity.onBackPressed();
		assertTrue(myActivity.isFinishing());
		// destroy runs the rest of the teardown that Back began.
		controller.pause().stop().destroy();
	}

	@Test
	public void firstLaunchWithoutPermissionTakesServerAutoLocation() throws Exception {
		// launch(false) denies the location request that the activity makes.
		launch(false);
		// the server replacement answers "auto" for this machine with its first place
		assertEquals(NEW_YORK, Host.geti().getModel().getLocationManager().getHomeId());
		List<String> texts = onGl(() -> texts(myActivity.getApp().getView().getStage()));
		assertTrue(texts.toString(), texts.stream().anyMatch(s -> s != null && s.contains("New York")));
	}

	@Test
	public void freeEditionLimitsDaysAndShowsAdsUntilPaid() throws Exception {
		launch();
		App app = myActivity.getApp();
		// The free edition shows the ad container.
		assertEquals(View.VISIBLE, myActivity.findViewById(R.id.ads_container).getVisibility());
		// Two days ahead is still inside the free range; the third day, one day later, is limited.
		moveMoment(2 * 24 * 3600 * 1000L);
		assertFalse(onGl(() -> app.getModel().getMomentModel().weather.isLimited()));
		moveMoment(24 * 3600 * 1000L);
		assertTrue(onGl(() -> app.getModel().getMomentModel().weather.isLimited()));
		// the time bar shows its lock on the day's change, not only at the next minute's tick
		onGl(() -> { app.getView().getStage().getUiManager().myValidateAction.apply(); return true; });
		assertTrue(stageShows("Weather forecast is limited"));
		// The forecast panel's tile container is looked up by name, two levels deep.
		DisplayObjectContainer strip = (DisplayObjectContainer) find(find(app.getView().getStage(), "ForecastPanel"), "tileContainer");
		// The tile count before purchase; after purchase it must stay the same.
		int tiles = onGl(() -> strip.children.size());
		// the strip scrolls to the chosen day: a locked tile comes in view
		waitFor(() -> onGl(() -> lockedInView(strip))[1] > 0);
		// Marking the unlimited purchase makes the ads and the limit go away without a relaunch.
		Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
		waitFor(() -> myActivity.findViewById(R.id.ads_container).getVisibility() == View.GONE);
		waitFor(() -> onGl(() -> !app.getModel().getMomentModel().weather.isLimited()));
		// the forecast strip keeps all its tiles, and those in view show their temperature
		waitFor(() -> Arrays.equals(new int[] {tiles, 0}, onGl(() -> lockedInView(strip))));
	}

	/** The forecast strip's tile count, and how many tiles in view show no temperature ("Today" shows none). */
	private static int[] lockedInView(DisplayObjectContainer strip) {
		// n[0] is the tile count; n[1] counts locked tiles in view.
		int[] n = {strip.children.size(), 0};
		for (DisplayObject o : strip.children) {
			// texts skips hidden objects, so a tile out of view gives an empty list and is never
			// counted.
			List<String> t = texts(o);
			// A tile counts as locked when it shows some text, none of it "Today", and no degree
			// sign: ["Sat"] counts, ["Sat", "12°"] does not.
			if (!t.isEmpty() && !t.contains("Today") && t.stream().noneMatch(s -> s.contains("°"))) n[1]++;
		}
		return n;
	}

	@Test
	public void pullingDownOverTheSceneReloadsWeather() throws Exception {
		launch();
		App app = myActivity.getApp();
		// An array, so the listener lambda can set it.
		boolean[] reloaded = new boolean[1];
		// Every new weather load task sets the flag; the listener is added on the GL thread, where
		// the weather model is used.
		onGl(() -> { app.getModel().getLocation().weather.onNewTask.add(e -> reloaded[0] = true); return true; });
		// the HUD takes touches at its top; the scene below it is the stage's. 60 dp are needed
		drag(240, 560, 240, 600);
		// An empty GL task waits until the touch handling queued before it has run, so the flag
		// can be checked.
		onGl(() -> true);
		assertFalse(reloaded[0]);
		// A 200-pixel pull from the same point is long enough.
		drag(240, 560, 240, 760);
		waitFor(() -> reloaded[0]);
	}

	@Test
	public void guidesRunTimeSwipeTutorialThenInspectorTutorial() throws Exception {
		launch();
		waitFor(() -> stageShows("Swipe the screen to see weather changes over time"));
		// A horizontal drag from x 60 to 420 across the scene is the time swipe the tutorial asks
		// for; it is asked for twice.
		drag(60, 650, 420, 650);
		waitFor(() -> stageShows("And one more time"));
		drag(60, 650, 420, 650);
		waitFor(() -> stageShows("Press the 'LIVE' button to return to current time"));
		onGl(() -> { ((RsButton) find(myActivity.getApp().getView().getStage(), "yo-live-button")).onAction.dispatch(null); return true; });
		// Pressing Live ends the time tutorial, marks it complete, and the next hint appears.
		waitFor(() -> OptionsGeneral.isTutorialComplete() && stageShows("Tap the temperature to reveal weather information"));
	}

	@Test
	public void debugPanelOpensActionsAndReceiverCrashesOnPurpose() throws Exception {
		launch();
		OptionsGeneral.setTutorialComplete(true); // the guide shows no time-swipe tutorial now: only "Tu" does
		DisplayObjectContainer panel = openDebugPanel();
		// The buttons' labels, in child order; index 0 is "M", 1 "Tu", 3 "pr".
		assertEquals("[M, Tu, GC, pr, a, b, q, w, e, r]", onGl(() -> texts(panel)).toString());
		// "M" opens the debug list dialog.
		onGl(() -> { ((RsButton) panel.children.get(0)).onAction.dispatch(null); return true; });
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.debug_list);
		assertEquals("Dump Sprite Tree", list.getAdapter().getItem(0).toString());
		// "Tu" starts the time-swipe tutorial again, even though it was marked complete.
		onGl(() -> { ((RsButton) panel.children.get(1)).onAction.dispatch(null); return true; });
		waitFor(() -> stageShows("Swipe the screen to see weather changes over time"));
		// Hiding it through the option also hides the panel on the stage.
		OptionsDebug.setPanelVisible(false);
		waitFor(() -> onGl(() -> !panel.isVisible()));
		// The receiver throws an Error whose message is the action, when the broadcast is
		// delivered on the main looper.
		myActivity.sendBroadcast(new Intent(DebugReceiver.ACTION_TEST_CRASH));
		try {
			shadowOf(Looper.getMainLooper()).idle();
			fail("no crash");
		} catch (Error e) {
			assertEquals(DebugReceiver.ACTION_TEST_CRASH, e.getMessage());
		}
	}

	/** An alarm one minute ahead opens the window ringing; Snooze rings it again 10 min later, Dismiss turns it off. */
	@Test
	@Config(shadows = ShadowAlarmSoundPool.class)
	public void alarmRingsInMainWindowSnoozesAndIsDismissed() throws Exception {
		// Sets up two alarms, rings the first through AlarmManager, snoozes it, rings it again and
		// dismisses it, then checks the window flags and that the other alarm is now the next one.
		Application application = RuntimeEnvironment.getApplication();
		Calendar at = Calendar.getInstance();
		// t0 is taken before the 61 s are added; fireAlarm measures the trigger time from it.
		long t0 = at.getTimeInMillis();
		at.add(Calendar.SECOND, 61);
		// Alarms hold an hour and a minute only, so this one falls due at the start of that
		// minute. At 10:00:30, +61 s is 10:01:31, the alarm is 10:01 and it is due 30 s after t0,
		// inside the 61 s window checked below.
		Alarm alarm = Alarm.addAlarm(application.getContentResolver(), new Alarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		// (minute + 30) % 60 keeps the minute in range: 45 becomes 15, in the same hour.
		Alarm other = Alarm.addAlarm(application.getContentResolver(), new Alarm(at.get(Calendar.HOUR_OF_DAY), (at.get(Calendar.MINUTE) + 30) % 60));
		// Registers the next due alarm with AlarmManager, which fireAlarm then finds.
		AlarmScheduler.scheduleNext(application);
		// The intent that firing the alarm started is the one the window launches with.
		ActivityController<AppActivity> controller = launch(true, fireAlarm(t0, 61000));
		// Ready when the prompt shows both buttons and the alarm-stream shadow has loaded a sound.
		waitFor(() -> stageShows("Snooze") && stageShows("Dismiss") && ShadowAlarmSoundPool.alarmLoads > 0);
		answerAlarm(0);
		// Snooze asks for another ring 10 min ahead: the trigger must lie after now + 570 s and no
		// later than 60 s beyond that. newIntent delivers it to the open window.
		controller.newIntent(fireAlarm(System.currentTimeMillis() + 570000, 60000));
		// The prompt is running again after the second ring.
		waitFor(() -> onGl(() -> myActivity.getApp().getView().screen.getAlarmPromptController().isRunning()));
		answerAlarm(1);
		// Dismiss turns the alarm off in the provider; the wait polls the stored row.
		waitFor(() -> !Alarm.getAlarm(application.getContentResolver(), alarm.id).enabled);
		// the window no longer shows over the lock screen nor keeps the screen on
		assertEquals(0, myActivity.getWindow().getAttributes().flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// The next alarm clock's show intent now carries the other alarm's id.
		assertEquals(other.id, shadowOf(am.getNextAlarmClock().getShowIntent()).getSavedIntent().getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1));
	}

	/** The daydream's scene in an ordinary window, for a place already known. */
	@Test
	public void dreamTestActivityShowsTheScene() throws Exception {
		// The place is loaded and made the first auto-detected location before the window is
		// built, so no GPS is needed.
		loadInfo(SYDNEY);
		Host.geti().getModel().getLocationManager().addFirstAutoDetectedLocation(LocationInfoCollection.geti().get(SYDNEY));
		DreamTestActivity activity = Robolectric.buildActivity(DreamTestActivity.class).setup().get();
		// The GL view is the first child of the main content.
		AppGLSurfaceView view = (AppGLSurfaceView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
		// Same surface size as launch gives the launcher.
		GLDevice.deliverSurface(view, 480, 800);
		// This view's renderer is reached through its own queueEvent; the stage must show a text
		// containing "Sydney".
		waitFor(() -> activity.findViewById(R.id.splash_view).getVisibility() == View.GONE
				&& onGl(view::queueEvent, () -> texts(view.renderer.stage).stream().anyMatch(t -> t != null && t.contains("Sydney"))));
	}

	/** Presses the alarm prompt's Snooze (0) or Dismiss (1). */
	private void answerAlarm(int button) throws Exception {
		// The button is pressed on the GL thread, where the prompt lives.
		onGl(() -> {
			// Each child of the prompt view holds one named button; find looks inside the child
			// chosen by index.
			DisplayObjectContainer prompt = (DisplayObjectContainer) myActivity.getApp().getView().screen.getAlarmPromptController().getView();
			((RsButton) find(prompt.children.get(button), "alarm-prompt-button")).onAction.dispatch(null);
			return true;
		});
	}

	/** The system alarm due next, due after from and within ms of it, rings: the intent it starts. */
	private static Intent fireAlarm(long from, long ms) throws Exception {
		// Fires the next scheduled alarm, checks that it falls inside the window, and returns the
		// activity intent that firing it started.
		Application application = RuntimeEnvironment.getApplication();
		ShadowAlarmManager am = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		// Scheduling may happen later, on the looper, so the test waits until an alarm is there.
		waitFor(() -> am.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		// The failure message is the trigger's offset from `from` in ms.
		assertTrue(next.triggerAtTime - from + " ms", next.triggerAtTime > from && next.triggerAtTime <= from + ms);
		am.fireAlarm(next);
		// getNextStartedActivity also takes the intent off the application's list.
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void locationNameOpensOrganizerWherePlacesAreAddedAndSelected() throws Exception {
		launch();
		App app = myActivity.getApp();
		// The header's location button action opens the organizer.
		onGl(() -> { app.getView().screen.getHeaderController().getLocationButtonController().onAction.dispatch(null); return true; });
		waitFor(() -> shadowOf(myActivity).peekNextStartedActivity() != null);
		// The organizer is built from the intent the launcher started, as the system would build
		// it.
		ActivityController<LocationOrganizerActivity> organizing = Robolectric.buildActivity(LocationOrganizerActivity.class, shadowOf(myActivity).peekNextStartedActivity()).setup();
		LocationOrganizerActivity organizer = organizing.get();
		((SearchView) organizer.findViewById(R.id.search_view)).setQuery("Paris", true);
		LocationSearchActivity search = started(organizer, LocationSearchActivity.class);
		ListView found = search.findViewById(R.id.search_list);
		waitFor(() -> found.getCount() > 0);
		// The first search result is taken as a home place.
		found.performItemClick(null, 0, 0);
		waitFor(search::isFinishing);
		returnResult(organizer, search);
		// a suggestion picked in the search screen's own box comes back to the same screen (singleTop) as ACTION_VIEW
		((SearchView) organizer.findViewById(R.id.search_view)).setQuery("par", true);
		ActivityController<LocationSearchActivity> again = Robolectric.buildActivity(LocationSearchActivity.class, shadowOf(organizer).peekNextStartedActivity()).setup();
		// The launch mode is read from the manifest through the package manager.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, again.get().getPackageManager().getActivityInfo(again.get().getComponentName(), 0).launchMode);
		// The suggestion provider is queried directly; the URI's last segment is the text typed.
		Cursor suggestions = again.get().getContentResolver().query(Uri.parse("content://" + LocationSuggestionProvider.AUTHORITY + "/search_suggest_query/osl"), null, null, null, null);
		while (suggestions.moveToNext() && !suggestions.getString(1).startsWith("Oslo"));
		// Sent as ACTION_VIEW to the search screen that is already open, as a singleTop launch
		// would deliver it.
		again.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(suggestions.getString(3))));
		waitFor(again.get()::isFinishing);
		returnResult(organizer, again.get());
		ListView list = organizer.findViewById(R.id.orginaizerList);
		// The search for Oslo's row starts at row 1; row 0 is never checked.
		int oslo = 1;
		while (!"3143244".equals(((LocationOrganizerItem) list.getAdapter().getItem(oslo)).locationId)) oslo++;
		// after a home search (Paris), a suggestion picked in the organizer's own box is added and home stays
		((CompoundButton) organizer.findViewById(R.id.switch_geo_location)).setChecked(false);
		organizer.findViewById(R.id.info_button).performClick();
		// The popup's content view is a list; click takes the first item that starts with the
		// text.
		click((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Select a location");
		LocationSearchActivity home = started(organizer, LocationSearchActivity.class);
		((SearchView) home.findViewById(R.id.search_view)).setQuery("Paris", true);
		ListView homes = home.findViewById(R.id.search_list);
		waitFor(() -> homes.getCount() > 0);
		homes.performItemClick(null, 0, 0);
		waitFor(home::isFinishing);
		returnResult(organizer, home);
		// Any open activity's resolver reaches the provider; the first "berl" suggestion is taken.
		suggestions = again.get().getContentResolver().query(Uri.parse("content://" + LocationSuggestionProvider.AUTHORITY + "/search_suggest_query/berl"), null, null, null, null);
		suggestions.moveToFirst();
		// Delivered to the organizer itself, which adds the place.
		organizing.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(suggestions.getString(3))));
		// The add is finished once the progress container is hidden.
		waitFor(() -> organizer.findViewById(R.id.search_progress_container).getVisibility() == View.GONE);
		// Clicking the Oslo row selects it and closes the organizer.
		list.performItemClick(null, oslo, oslo);
		returnResult(myActivity, organizer);
		waitFor(() -> stageShows("Oslo"));
		// Both places picked through the search box were added, and the home set by the Paris
		// search stays.
		assertTrue(Host.geti().getModel().getLocationManager().getIds().contains("2988507"));
		assertTrue(Host.geti().getModel().getLocationManager().getIds().contains("2950159"));
		assertEquals("2988507", Host.geti().getModel().getLocationManager().getHomeId());
	}

	@Test
	public void renameAndStationShowInTheWindowAndSurviveARestart() throws Exception {
		launch();
		App app = myActivity.getApp();
		// Opens the properties of the current place, Sydney.
		myActivity.openLocationProperties();
		LocationPropertiesActivity properties = started(myActivity, LocationPropertiesActivity.class);
		ListView items = properties.findViewById(R.id.property_list);
		// Row 0 opens the rename dialog, whose view is an EditText.
		items.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bondi");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Row 1 opens the station list; its intent is kept to build the list again after the
		// restart.
		items.performItemClick(null, 1, 1);
		Intent stationsIntent = shadowOf(properties).peekNextStartedActivity();
		StationListActivity stations = started(properties, StationListActivity.class);
		ListView rows = stations.findViewById(R.id.station_list);
		waitFor(() -> rows.getCount() > 1);
		int pws = rows.getCount() - 1; // the server lists the personal station last
		rows.performItemClick(null, pws, pws);
		// Results go back up the chain: station list to properties, then properties to the
		// launcher.
		returnResult(properties, stations);
		properties.onBackPressed();
		returnResult(myActivity, properties);
		waitFor(() -> stageShows("Bondi"));
		// a load already running when the station changed (the half-hour update) is not started again: the next one brings the station's
		long chosen = System.currentTimeMillis();
		// Polls on the GL thread until the provider id is that of the chosen station; once 5 s
		// have passed, each poll asks for a current-weather reload.
		waitFor(() -> onGl(() -> {
			if ("wunderground".equals(app.getModel().getMomentModel().weather.providerId)) return true;
			if (System.currentTimeMillis() - chosen > 5000) app.getModel().getLocation().weather.current.reload(false);
			return false;
		}));
		// a new start reads both back, and the station list marks the chosen station
		new HostModel(RuntimeEnvironment.getApplication());
		assertEquals("Bondi", LocationInfoCollection.geti().get(SYDNEY).getName());
		// The station list built from the saved intent must mark the station chosen before.
		ListView again = Robolectric.buildActivity(StationListActivity.class, stationsIntent).setup().get().findViewById(R.id.station_list);
		waitFor(() -> again.getCheckedItemPosition() == pws);
	}

	/** The activity the given one started last, built from its intent as the system would. */
	private static <T extends Activity> T started(Activity from, Class<T> type) {
		// peek leaves the intent in place, so returnResult can still take it with
		// getNextStartedActivity.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		// Fails at once when the last activity started is of another class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The finished child's result handed to the activity that started it. */
	private static void returnResult(Activity to, Activity child) {
		// A result is handed back only once the child has finished.
		assertTrue(child.isFinishing());
		// getNextStartedActivity takes the intent the parent started, which receiveResult needs to
		// match the request.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void settingsLicenceActionsOpenStoreAndAreRefused() throws Exception {
		launch();
		// With a null screen, the key is clicked on the main settings screen.
		pickInSettings(null, "get_full_version");
		assertEquals(HostModel.getUnlimitedStorePageUrl(), shadowOf(myActivity).getNextStartedActivity().getDataString());
		// Both the empty code and the other code are refused with the same message.
		for (String code : new String[] {"", " FULL-VERSION "}) {
			pickInSettings("advanced", "redeem_code");
			// The code entry dialog just opened is the latest one.
			AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) entry.findViewById(R.id.editText)).setText(code);
			entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Unexpected code", dialogMessage(entry));
		}
		// The permission is granted before restore is tried.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The dialog shown last so far; dialogMessage waits for the one that comes after it.
		AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
		pickInSettings("advanced", "restore_privileges");
		assertEquals("No privileges available", dialogMessage(last));
		// No refused action changed the licence.
		assertTrue(Host.geti().getModel().getLicenseManager().isFree());
	}

	@Test
	public void setAsDaydreamOpensTheSystemsDreamSettings() throws Exception {
		launch();
		// The dream screen's key starts the system's dream settings.
		pickInSettings("dream", "set_as_daydream");
		assertEquals(android.provider.Settings.ACTION_DREAM_SETTINGS, shadowOf(myActivity).getNextStartedActivity().getAction());
	}

	@Test
	public void notificationShowsHomeTemperatureAndPlace() throws Exception {
		launch();
		NotificationManager nm = (NotificationManager) myActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		View[] content = new View[1];
		waitFor(() -> {
			// Polls notification id 30 until its content is applied and its top line ends with the
			// place.
			Notification n = shadowOf(nm).getNotification(30);
			// The RemoteViews are applied to inflate a real view whose text fields can be read.
			content[0] = n == null ? null : n.contentView.apply(myActivity, null);
			return content[0] != null && ((TextView) content[0].findViewById(R.id.top)).getText().toString().endsWith("Sydney");
		});
		// the small icon is the drawable named after the temperature shown
		int icon = shadowOf(nm).getNotification(30).getSmallIcon().getResId();
		assertNotNull(myActivity.getDrawable(icon));
		String name = myActivity.getResources().getResourceEntryName(icon);
		// The drawable name maps to the text shown: "t_5" becomes "-5" and "t23" becomes "23".
		assertEquals(name.replace("t_", "-").replace("t", ""), ((TextView) content[0].findViewById(R.id.temperature)).getText().toString());
	}

	/** Settings opened from the launcher; a click on key there (or in the screen that its preference screen opens) closes it, its result handed back. */
	private void pickInSettings(String screen, String key) throws Exception {
		// Opens the settings as the launcher does; getNextStartedActivity takes the intent that
		// was started.
		myActivity.openOptionsActivity();
		Intent open = shadowOf(myActivity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		// The main preference fragment sits in android.R.id.content.
		SettingsActivity.MyFragment f = (SettingsActivity.MyFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (screen != null) {
			// Clicking a screen preference starts a second settings activity, whose class is read
			// from the intent.
			f.onPreferenceClick(f.findPreference(screen));
			Intent next = shadowOf(settings).getNextStartedActivity();
			AbstractSettingsActivity a = (AbstractSettingsActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			android.support.v4.preference.PreferenceFragment af = (android.support.v4.preference.PreferenceFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
			((android.preference.Preference.OnPreferenceClickListener) af).onPreferenceClick(af.findPreference(key));
			// The sub-screen's result code goes back to the main settings, then the settings'
			// result goes back to the launcher.
			shadowOf(settings).receiveResult(next, shadowOf(a).getResultCode(), null);
		} else f.onPreferenceClick(f.findPreference(key));
		shadowOf(myActivity).receiveResult(open, shadowOf(settings).getResultCode(), null);
	}

	/** The message of the next dialog after the given one (results come back from the licence service's thread). */
	private static String dialogMessage(AlertDialog after) throws Exception {
		// Waits until a newer dialog than `after` is showing, then reads its message.
		waitFor(() -> ShadowDialog.getLatestDialog() != after);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void landscapesChosenInOrganizerShowAndStayForLocation() throws Exception {
		launch();
		App app = myActivity.getApp();
		// A first launch shows the village landscape.
		assertEquals(NativeLandscapes.ID_LANDSCAPE_VILLAGE, onGl(() -> app.getView().screen.yostage.getLandscape().info.getId()));
		// the town puts up a New Year tree from 15 Dec to 15 Jan: the moment is kept in July
		onGl(() -> {
			Moment moment = app.getModel().getMomentModel().moment;
			// Date's month is zero-based, so 6 is July; the year comes from the moment's own local
			// date.
			moment.setLocalTime(new Date(moment.createLocalDate().getYear(), 6, 15, 12, 0));
			// The moment is applied first, then the moment model, the same order moveMoment uses.
			moment.apply();
			app.getModel().getMomentModel().apply();
			return true;
		});
		for (String row : new String[] {"Seaside", "Town"}) {
			String id = chooseLandscape(row);
			// Each chosen row must show on the stage and be saved on the current place's info.
			waitFor(() -> onGl(() -> id.equals(app.getView().screen.yostage.getLandscape().info.getId())));
			assertEquals(id, LocationInfoCollection.geti().get(app.getModel().getLocation().getResolvedId()).getLandscape());
		}
	}

	/** Beta: the sky eraser's "Blue Meadow" opened through "Open..." and the gallery; the land is the photo's field. */
	@Test
	public void photoLandscapeOpensFromGallery() throws Exception {
		launch();
		App app = myActivity.getApp();
		// the photo's pixels are kept after upload, to be looked at
		onGl(() -> app.getView().glView.renderer.keepBitmapsInMemory = true);
		// Reading the saved photo needs storage permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		String path = SkyMaskTest.saveBlueMeadow(myActivity).getPath();
		// "Open..." is chooseLandscape's way into the gallery; the beta flag is reset in finally
		// because it is global.
		D.beta = true;
		try {
			// The id the organizer returns for a photo is the file path.
			assertEquals(path, chooseLandscape("Open..."));
		} finally {
			D.beta = false;
		}
		YoStage stage = app.getView().screen.yostage;
		waitFor(() -> onGl(() -> stage.getLandscape() instanceof PictureLandscape));
		Landscape landscape = stage.getLandscape();
		// The classic sky hangs under the photo landscape.
		assertSame(landscape, stage.getClassicSky().parent);
		// The photo's horizon level is 15.
		assertEquals(15, landscape.getLand().getSkyHorizonLevel());
		// The pixels of the photo sprite's base texture are read on the GL thread.
		IntBuffer land = onGl(() -> ((Sprite) ((DisplayObjectContainer) find(landscape, "photo")).getChildAt(0)).getTexture().getBaseTexture().getPixelBuffer().getPixels());
		// R, G, B, A bytes (A, B, G, R from the int's top): the sky is clear, the field green
		assertEquals(0, land.get(20) >>> 24);
		// Column 20 of row 29, when rows are 40 pixels wide.
		int field = land.get(40 * 29 + 20);
		// Opaque, with green above 200 and red and blue below 50.
		assertTrue(Integer.toHexString(field), field >>> 24 == 0xFF && (field >> 8 & 0xFF) > 200 && (field & 0xFF) < 50 && (field >> 16 & 0xFF) < 50);
		// a landscape file that is gone: the sky stands in with the error, the GL thread goes on
		onGl(() -> { app.atomicSelectLandscapeToCurrentLocation(path.replace("Blue", "Grey"), false); return true; });
		// The stub must be on the stage and the wait screen gone.
		waitFor(() -> onGl(() -> stage.getLandscape() instanceof StubLandscape && !app.getView().waitScreen.isVisible()));
		// The content error names the missing id.
		assertEquals("Landscape not found, id=" + path.replace("Blue", "Grey"), onGl(() -> stage.getLandscape().getContentError().getMessage()));
	}

	/** Opens the organizer as the HUD button does, picks the row (Open... goes on to the gallery's first item) and hands the result back. */
	private String chooseLandscape(String row) throws Exception {
		// Opens the organizer as the HUD button does, and takes the for-result intent it started.
		myActivity.openLandscapeOrganizer(null);
		ShadowActivity.IntentForResult started = shadowOf(myActivity).getNextStartedActivityForResult();
		LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, started.intent).setup().get();
		// click picks the first row whose text starts with the name.
		click(organizer.findViewById(R.id.landscape_organizer_list), row);
		if (row.equals("Open...")) {
			Intent chooser = shadowOf(organizer).getNextStartedActivityForResult().intent;
			// The gallery is built on its own; its result goes back to the organizer against the
			// chooser intent.
			LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class).setup().get();
			// Null clicks the first item.
			click(gallery.findViewById(yo.lib.R.id.image_gridview), null);
			shadowOf(organizer).receiveResult(chooser, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		}
		// The organizer's result intent goes to the launcher and its selected id is returned.
		Intent result = shadowOf(organizer).getResultIntent();
		shadowOf(myActivity).receiveResult(started.intent, shadowOf(organizer).getResultCode(), result);
		return result.getStringExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_ID);
	}

	/** Clicks the first item whose text starts with the given one (any item for null). */
	private static void click(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Prefix match on the item's toString; a null text matches the first item.
			if (text == null || list.getAdapter().getItem(i).toString().startsWith(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// No match fails the test, with the text as the message.
		fail(text);
	}

	@Test
	public void debugPrecipitationDefaultGivesBackTheServersPrecipitation() throws Exception {
		launch();
		DisplayObjectContainer panel = openDebugPanel();
		// Child 3 is "pr", which opens the precipitation dialog.
		onGl(() -> { ((RsButton) panel.children.get(3)).onAction.dispatch(null); return true; });
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.debug_list);
		MomentModel model = myActivity.getApp().getModel().getMomentModel();
		// Row 3 forces heavy snow.
		list.performItemClick(null, 3, 3); // "heavy"
		waitFor(() -> onGl(() -> model.weather.sky.precipitation.isSnow() && "heavy".equals(model.weather.sky.precipitation.intensity)));
		list.performItemClick(null, 0, 0); // "default": Sydney's server weather has no snow
		waitFor(() -> onGl(() -> {
			// The server's precipitation for the current weather, compared field by field with
			// what is shown.
			Precipitation server = model.location.weather.current.getWeather().sky.precipitation;
			Precipitation p = model.weather.sky.precipitation;
			return !p.isSnow() && RsUtil.equal(p.mode, server.mode) && RsUtil.equal(p.intensity, server.intensity);
		}));
	}

	private DisplayObjectContainer openDebugPanel() throws Exception {
		Stage stage = myActivity.getApp().getView().getStage();
		// Setting the option shows the panel; the wait covers the stage being rebuilt on the GL
		// thread.
		OptionsDebug.setPanelVisible(true);
		// Ready when the named panel exists and isWorldVisible holds for it.
		waitFor(() -> onGl(() -> find(stage, "Debug Panel") != null && find(stage, "Debug Panel").isWorldVisible()));
		return (DisplayObjectContainer) find(stage, "Debug Panel");
	}

	private boolean stageShows(String text) throws Exception {
		// An exact match on a visible text field, not a substring.
		return onGl(() -> texts(myActivity.getApp().getView().getStage()).contains(text));
	}

	/** A finger drawn over the GL view in 10 moves, in stage pixels, delivered as the window does. */
	private void drag(float x0, float y0, float x1, float y1) throws Exception {
		AppGLSurfaceView view = myActivity.getApp().getView().glView;
		// All events share this down time; MotionEvent.obtain takes uptime milliseconds.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Move i lies at fraction i / 10 of the way and i × 20 ms in: from y 560 to 760, move
			// 5 is at 660 and 100 ms.
			view.onTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// Up comes 20 ms after the last move, at the end point.
		view.onTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
		// Waits until the GL thread has handled the queued touches.
		onGl(() -> true);
	}

	/**
	 * Depth-first, children in order; the first match wins and null means none. Hidden objects are
	 * searched too.
	 */
	private static DisplayObject find(DisplayObject o, String name) {
		if (name.equals(o.name)) return o;
		if (o instanceof DisplayObjectContainer) {
			for (DisplayObject c : ((DisplayObjectContainer) o).children) {
				DisplayObject found = find(c, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Fetches a place's info from the server and waits until the task ends; the info then shows up
	 * in LocationInfoCollection.
	 */
	public static void loadInfo(String id) throws Exception {
		ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
		task.start();
		waitFor(task::isFinished);
	}

	private String shareText() throws Exception {
		ShadowActivity shadow = shadowOf(myActivity);
		// Goes the same way as the menu's Share.
		myActivity.shareWithPermission();
		Intent[] chooser = new Intent[1];
		// Polls for the chooser and takes it off the started list.
		waitFor(() -> (chooser[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream URI's path is the written picture file.
		File picture = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file must hold bytes that decode as an image.
		assertTrue(picture.length() > 0 && BitmapFactory.decodeFile(picture.getPath()) != null);
		String selected = send.getStringExtra("selectedText");
		// The full text starts with the selected text, then ", #".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(selected + ", #"));
		return selected;
	}

	private void moveMoment(long ms) throws Exception {
		App app = myActivity.getApp();
		onGl(() -> {
			Moment moment = app.getModel().getMomentModel().moment;
			// Shifts local time by ms; the moment is applied first, then the moment model.
			moment.setLocalTimeMs(moment.getLocalTimeMs() + ms);
			moment.apply();
			app.getModel().getMomentModel().apply();
			return true;
		});
	}

	private ActivityController<AppActivity> launch() throws Exception {
		return launch(true);
	}

	private ActivityController<AppActivity> launch(boolean permitted) throws Exception {
		return launch(permitted, null);
	}

	private ActivityController<AppActivity> launch(boolean permitted, Intent intent) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// With no grant, the activity asks, and the request is answered with a denial below.
		if (permitted) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on in both cases; without permission the app cannot use it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		myActivity = controller.get();
		if (!permitted) {
			// The request the activity made is answered as if the user denied it.
			ShadowActivity.PermissionsRequest asked = shadowOf(myActivity).getLastRequestedPermission();
			myActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		}
		App app = myActivity.getApp();
		final boolean[] started = new boolean[1];
		// Set when the app fires onAfterStart; launch waits on it.
		app.onAfterStart.add(e -> started[0] = true);
		// The app goes on only once its GL view has a surface.
		GLDevice.deliverSurface(app.getView().glView, 480, 800);
		// Each poll simulates a new fix stamped with both the wall clock and elapsed realtime, so
		// the fix is always recent whenever the app starts listening.
		waitFor(() -> {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(-33.87);
			fix.setLongitude(151.21);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			// Done when the app has started, the splash is gone and the wait screen is hidden on
			// the GL thread.
			return started[0] && myActivity.findViewById(R.id.splash_view).getVisibility() == View.GONE
					&& onGl(() -> app.getView().waitScreen != null && !app.getView().waitScreen.isVisible());
		});
		return controller;
	}

	private List<String> menuItems() throws Exception {
		OverflowMenuController menu = myActivity.getOverflowMenuController();
		// Opening the menu shows a popup; the latest popup of the application is taken.
		menu.open();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds each row, whose title text is read.
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		// Dismissed, so the next call reads a new popup.
		popup.dismiss();
		return out;
	}

	private <T> T onGl(Callable<T> work) throws Exception {
		// Without a thread, the work goes to the launcher app's GL thread.
		return onGl(myActivity.getApp().glThreadController::queueEvent, work);
	}

	public static <T> T onGl(Consumer<Runnable> glThread, Callable<T> work) throws Exception {
		// Shared between the GL thread and the test thread; null means not done yet.
		AtomicReference<Object> result = new AtomicReference<>();
		glThread.accept(() -> {
			try {
				result.set(work.call());
			} catch (Throwable t) {
				// A failure inside the work is kept as the result and thrown on the test thread.
				result.set(t);
			}
		});
		// A null result never ends this wait, so work must return something that is not null,
		// which is why callers return true.
		waitFor(() -> result.get() != null);
		// The cause is wrapped, so the test fails with the GL thread's error.
		if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
		@SuppressWarnings("unchecked") T t = (T) result.get();
		return t;
	}

	public static List<String> texts(DisplayObject o) {
		List<String> out = new ArrayList<>();
		// A hidden object's whole subtree is skipped.
		if (!o.isVisible()) return out;
		// getText may be null, which is why callers check s != null.
		if (o instanceof TextField) out.add(((TextField) o).getText());
		if (o instanceof DisplayObjectContainer) {
			for (DisplayObject c : ((DisplayObjectContainer) o).children) out.addAll(texts(c));
		}
		return out;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 60 s of wall time, not looper time.
		long end = System.currentTimeMillis() + 60000;
		// The condition is checked first: when it already holds, waitFor returns without advancing
		// the looper.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			// Runs main-looper tasks due within 20 ms of Robolectric's clock.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			// A real sleep gives the GL and server threads time to run.
			Thread.sleep(5);
		}
	}
}
