/*
 * Hosts the app in one activity: App renders on its own GL thread, while the activity handles the
 * Android side, such as lifecycle, system bars, volume, permissions and native screens. Scene work
 * is queued to the GL thread and view or activity work is posted back with runOnUiThread(), and
 * every queued Runnable checks myIsDestroyRequested because it may run after onDestroy(). Native
 * screens open through startNativeUi() and return through onActivityResult(), so
 * beforeNativeUiOpen() is paired with afterNativeUiClosed(). An alarm intent is rung only after
 * the app has started, either from onAfterAppStart or from onNewIntent().
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.deskclock.provider.Alarm;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.astro.EarthPosition;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.alarm.AlarmRinger;
import yo.app.alarm.AlarmScheduler;
import yo.app.model.AppModel;
import yo.app.view.FpsViewController;
import yo.app.view.screen.AlarmPromptController;
import yo.app.activity.guide.GuideController;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsSound;
import yo.host.ui.FiveStarDialogController;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

/**
 * The launcher: holds the app's GL window and its native parts (splash, banner, menu, dialogs).
 * Screens of other parts are started by class name, their results read by their extra names. An "open" intent may carry a "locationId";
 * an "alarm" intent (AlarmScheduler) rings its alarm here, with the screen's alarm prompt over the scene.
 */
public class AppActivity extends Activity {
	/**
	 * Of these intent actions, only "open" carries a location id that is read here.
	 */
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_ALARM = "alarm";
	/**
	 * onActivityResult() ignores codes above ACTIVITY_REQUEST_LOCATION_PROPERTIES, so a new code
	 * must stay within that limit or the check must change with it.
	 */
	public static final int ACTIVITY_REQUEST_OPTIONS = 1;
	public static final int ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER = 2;
	public static final int ACTIVITY_REQUEST_LOCATION_ORGANIZER = 3;
	public static final int ACTIVITY_REQUEST_LOCATION_PROPERTIES = 4;
	/**
	 * Permission request codes, matched in onRequestPermissionsResult() and kept apart from the
	 * activity request codes.
	 */
	public static final int PRC_LOCATION_PERMISSION = 1;
	public static final int PRC_EXTERNAL_STORAGE_PERMISSION = 2;

	/**
	 * Lifecycle signals for other parts; onConfigurationChanged carries a
	 * ConfigurationChangeEvent.
	 */
	public Signal onConfigurationChanged = new Signal();
	public Signal onPauseSignal = new Signal();
	public Signal onResumeSignal = new Signal();
	private App myApp;
	private View mySplashView;
	private OverflowMenuController myOverflowMenuController;
	private ShareController myShareController;
	private GuideController myGuideController;
	private FiveStarDialogController myFiveStarDialogController;
	private FpsViewController myFpsViewController;
	/**
	 * Each holds the callback of the pending request of its kind, or null when none is pending.
	 */
	private PermissionCallback myLocationPermissionCallback;
	private PermissionCallback myStoragePermissionCallback;
	private AlarmRinger myAlarmRinger;
	/**
	 * Set in onDestroy(). Queued runnables and late callbacks test it because myApp is null after
	 * that point.
	 */
	private boolean myIsDestroyRequested = false;
	/**
	 * Starts true so that the first onResume() passes its guard.
	 */
	private boolean myIsPaused = true;
	/**
	 * True once the app has started. Before that, back leaves the activity and onNewIntent()
	 * leaves alarms to onAfterAppStart.
	 */
	private boolean myIsStarted = false;

	/**
	 * Hides the native splash once the app shows its own wait screen.
	 */
	private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
		@Override
		public void onEvent(Event event) {
			mySplashView.setVisibility(View.GONE);
		}
	};
	private EventListener onAfterAppStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myIsDestroyRequested) return;
			myIsStarted = true;
			// Counted once for each app start reached in this activity, not on every resume.
			OptionsGeneral.setLaunchCount(OptionsGeneral.getLaunchCount() + 1);
			myFpsViewController = new FpsViewController(AppActivity.this);
			myFpsViewController.start();
			// From here on, option changes update the sound and the system bars.
			Options.geti().onChange.add(onOptionsChange);
			// the header's title, the location name, opens the location organizer
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					// The header lives on the GL thread, so its listener is added there.
					if (!myIsDestroyRequested) myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.add(onLocationButtonAction);
				}
			});
			// Rings an alarm intent the activity was created with; later alarm intents arrive
			// through onNewIntent().
			ringAlarm();
		}
	};
	/** On the GL thread: the prompt's answer ends the ring on the main thread. */
	private EventListener onAlarmPromptFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The result is read here on the GL thread, where the prompt lives, before the ring is
			// ended on the main thread.
			final boolean snooze = myApp.getView().screen.getAlarmPromptController().result == AlarmPromptController.SNOOZE;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null ringer means the ring has already ended, so a second answer does
					// nothing.
					if (myAlarmRinger == null) return;
					if (snooze) myAlarmRinger.snooze();
					else myAlarmRinger.dismiss();
					myAlarmRinger = null;
					// Drops the lock screen and screen-on flags that ringAlarm() set.
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	};
	private EventListener onLocationButtonAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The button fires on the GL thread, while the organizer opens on the main thread like
			// the rest of the native UI.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!myIsDestroyRequested) openLocationOrganizer();
				}
			});
		}
	};
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSound();
			updateImmersiveMode();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The volume keys adjust the media stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.app_activity);
		mySplashView = findViewById(R.id.splash_view);
		// Applies the system bar options before the app is created.
		updateImmersiveMode();

		myApp = new AppInActivity(this);
		Intent intent = getIntent();
		// Set before myApp.onCreate() and preload() run.
		if (ACTION_OPEN.equals(intent.getAction())) myApp.inputLocationId = intent.getStringExtra("locationId");
		myOverflowMenuController = new OverflowMenuController(this);
		myShareController = new ShareController(this);
		myFiveStarDialogController = new FiveStarDialogController(this);
		myGuideController = new GuideController(this);
		myApp.onCreate();
		myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.add(onAfterAppStart);
		myApp.preload((ViewGroup)findViewById(R.id.main_content));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the disposals below, so runnables already queued on the GL thread skip their
		// work.
		myIsDestroyRequested = true;
		Options.geti().onChange.remove(onOptionsChange);
		myGuideController.dispose();
		myOverflowMenuController.dispose();
		myShareController.dispose();
		myFiveStarDialogController.dispose();
		// Null when the app never reached onAfterAppStart.
		if (myFpsViewController != null) myFpsViewController.dispose();
		// Stops the sound of an alarm that is still ringing when the activity goes.
		if (myAlarmRinger != null) myAlarmRinger.stop();
		myApp.onAfterLaunchWaitScreenShown.remove(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.remove(onAfterAppStart);
		myApp.dispose();
		// getApp() returns null from here on.
		myApp = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		myApp.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		myApp.onStop();
		// back to live and home if the user stays away 60 s; onStart stops them
		myApp.startResetToLiveTimer();
		myApp.startResetToHomeTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips a resume that comes without a pause in between, and a resume of a destroyed
		// activity.
		if (myIsDestroyRequested || !myIsPaused) return;
		myIsPaused = false;
		myApp.onResume();
		// Runs after myIsPaused is cleared, so the volume returns to the option value.
		updateSound();
		onResumeSignal.dispatch(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myIsDestroyRequested) return;
		myIsPaused = true;
		myApp.onPause();
		// A paused activity gets volume 0, so the scene is silent in the background.
		updateSound();
		onPauseSignal.dispatch(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChanged.dispatch(new ConfigurationChangeEvent(newConfig));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ringAlarm() reads getIntent(), so it must see the new intent.
		setIntent(intent);
		// Before the start, onAfterAppStart rings the alarm instead.
		if (myIsStarted) ringAlarm();
		if (!ACTION_OPEN.equals(intent.getAction())) return;
		final String locationId = intent.getStringExtra("locationId");
		// Without a GL thread controller yet, the location id is not applied.
		if (locationId == null || myApp.glThreadController == null) return;
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.atomicSelectLocation(locationId, false);
			}
		});
	}

	/** The alarm of an "alarm" intent rings: its sounds, and the prompt (Snooze, Dismiss) over the scene. */
	private void ringAlarm() {
		Intent intent = getIntent();
		// One ring at a time: an alarm intent that arrives while another alarm rings does not
		// ring.
		if (!ACTION_ALARM.equals(intent.getAction()) || myAlarmRinger != null) return;
		// A missing id extra reads as -1; a null alarm ends the attempt.
		Alarm alarm = Alarm.getAlarm(getContentResolver(), intent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1));
		if (alarm == null) return;
		// Clearing the action keeps the same intent from ringing twice, once from onNewIntent()
		// and again from onAfterAppStart.
		intent.setAction(null);
		// Lets the activity show over the lock screen, turn the screen on and keep it on until the
		// prompt is answered.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		myAlarmRinger = new AlarmRinger(this, alarm, myApp.getSoundManager());
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (myIsDestroyRequested) return;
				AlarmPromptController prompt = myApp.getView().screen.getAlarmPromptController();
				// The prompt's onFinish leads to onAlarmPromptFinish, which ends the ring.
				prompt.onFinish.add(onAlarmPromptFinish);
				prompt.start();
			}
		});
	}

	/** Back returns a moment away from now to live first; when live, it leaves. */
	@Override
	public void onBackPressed() {
		// Before the app has started, the moment is not read at all and back behaves as usual.
		if (!myIsStarted || myApp.getModel().getMomentModel().moment.isLive()) {
			super.onBackPressed();
			return;
		}
		// The activity stays; the next back press, with the moment now live, leaves.
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.getMomentController().goLive();
			}
		});
	}

	/** Called by App once the wait screen has faded out: the guides start. */
	public void afterFadeIn() {
		if (myIsDestroyRequested) return;
		myGuideController.afterAppStart();
	}

	/** Volume from the options, silent while paused. */
	private void updateSound() {
		float volume = myIsPaused ? 0 : OptionsSound.getVolume();
		myApp.getSoundManager().setVolume(volume);
	}

	public void updateImmersiveMode() {
		// Immersive sticky mode exists from API 19 on; earlier systems keep their default bars.
		if (Build.VERSION.SDK_INT < 19) return;
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		if (OptionsGeneral.isImmersiveModeEnabled()) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
		// The status bar follows its own option, apart from the immersive flags.
		if (OptionsGeneral.isStatusBarVisible()) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void startTimeSwipeTutorial() {
		// Tutorials run on the GL thread, like all scene work.
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.getController().requestTutorialTimeSwipeController().start();
			}
		});
	}

	public void startInspectorTutorial() {
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.getController().requestTutorialInspectorController().start();
			}
		});
	}

	public void startHudSwipeTutorial() {
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.getController().requestTutorialHudSwipeController().start();
			}
		});
	}

	/** Beta menu item: switches the day swipe script on and off. */
	public void test() {
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyRequested) myApp.switchDaySwipeCaptureEnabled();
			}
		});
	}

	public void shareWithPermission() {
		requestExternalStoragePermission(new PermissionCallback() {
			@Override
			public void onResult(boolean success) {
				// Shares only after a grant, and never once the activity is gone.
				if (success && !myIsDestroyRequested) myShareController.share();
			}
		});
	}

	/** The info of the location the window shows (the selected one), null if not known yet. */
	public LocationInfo getLastLocationInfo() {
		LocationManager lm = Host.geti().getModel().getLocationManager();
		String id = lm.getSelectedId();
		if (id == null) return null;
		// The selected id is resolved before the lookup, and the collection may still lack the
		// info.
		return LocationInfoCollection.geti().get(lm.resolveId(id));
	}

	public boolean isInstalledOnExternalStorage() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	private void startNativeUi(Intent intent, int requestCode) {
		// Paired with afterNativeUiClosed(), which runs in onActivityResult() or right here when
		// no activity handles the intent.
		myApp.beforeNativeUiOpen();
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			D.severe(e);
			myApp.afterNativeUiClosed();
			Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	public void openOptionsActivity() {
		startNativeUi(new Intent().setClassName(this, "yo.host.ui.options.SettingsActivity"), ACTIVITY_REQUEST_OPTIONS);
	}

	/** The organizer edits a copy of the location list; its result is applied in onActivityResult(). */
	public void openLocationOrganizer() {
		LocationManager lm = Host.geti().getModel().getLocationManager();
		Intent i = new Intent().setClassName(this, "yo.host.ui.location.organizer.LocationOrganizerActivity");
		i.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
		// The ids are copied into a new ArrayList, the type this extra takes.
		i.putStringArrayListExtra("yo.app.ids", new ArrayList<String>(lm.getIds()));
		i.putExtra("selectedId", lm.getSelectedId());
		i.putExtra("homeId", lm.getHomeId());
		i.putExtra("geoLocationId", lm.getLastGeoLocationId());
		i.putExtra("geoLocationEnabled", lm.isGeoLocationEnabled());
		i.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
		startNativeUi(i, ACTIVITY_REQUEST_LOCATION_ORGANIZER);
	}

	public void openLocationProperties() {
		Intent i = new Intent().setClassName(this, "yo.host.ui.location.properties.LocationPropertiesActivity");
		i.putExtra("id", myApp.getModel().getLocation().getResolvedId());
		// The properties screen opened from here may not delete the location.
		i.putExtra("canDelete", false);
		startNativeUi(i, ACTIVITY_REQUEST_LOCATION_PROPERTIES);
	}

	public void openLandscapeOrganizer(String landscapeId) {
		Intent i = new Intent().setClassName(this, "yo.host.ui.LandscapeOrganizerActivity");
		i.putStringArrayListExtra("ids", Host.geti().getModel().getFavoriteLandscapes().getIds());
		i.putExtra("selectedId", landscapeId);
		i.putExtra("resolvedLocationId", myApp.getModel().getLocation().getResolvedId());
		startNativeUi(i, ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER);
	}

	/** The radar map centred on the shown location. */
	public void openRadarActivity() {
		Intent i = new Intent().setClassName(this, "yo.lib.radar.RadarActivity");
		LocationInfo info = getLastLocationInfo();
		EarthPosition position = info == null ? null : info.getEarthPosition();
		// Without a known position, the radar starts with no coordinates.
		if (position != null) {
			i.putExtra("extra_lat", position.getLatitude());
			i.putExtra("extra_long", position.getLongitude());
		}
		// Started without startNativeUi(), so beforeNativeUiOpen() is not called and no result
		// comes back.
		startActivity(i);
	}

	/** Opens the photo landscape editor (debug menu only). */
	public void openSkyEraser() {
		startActivity(new Intent().setClassName(this, "yo.skyeraser.activity.SkyEraserActivity"));
	}

	public void openStoreRatePage() {
		try {
			// The market scheme opens the store app; when no app takes it, the store's web page
			// opens in a browser instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/** Settings (and its advanced screen) close with the action the user picked there. */
	private void onOptionsResult(int resultCode) {
		// These result codes are actions that Settings returns in place of RESULT_OK.
		if (resultCode == SettingsActivity.RESULT_GET_FULL_VERSION) myApp.openYoWindowUnlimitedStorePage();
		else if (resultCode == SettingsActivity.RESULT_REDEEM_CODE) new RedeemController(this).start();
		else if (resultCode == SettingsActivity.RESULT_RESTORE_PRIVILEGES_CODE) new RestorePrivilegesController(this).start();
		else if (resultCode == SettingsActivity.RESULT_SEND_REPORT_CODE) sendSupportEmail();
		else if (resultCode == SettingsActivity.RESULT_SET_AS_DAYDREAM) {
			// an app can't make itself the dream: the system's screen where the user sets it
			try {
				startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** An e-mail draft with the version and device; the user picks the address. */
	public void sendSupportEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		// This type narrows the chooser to e-mail apps.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, RsLocale.get("Report issue"));
		// The leading blank lines leave room above the details for the user's own text.
		i.putExtra(Intent.EXTRA_TEXT, "\n\n" + getPackageName() + ", Android " + Build.VERSION.RELEASE + ", " + Build.MODEL);
		try {
			startActivity(Intent.createChooser(i, RsLocale.get("Report issue")));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores results of unknown request codes and results that arrive when there is no GL
		// thread controller.
		if (requestCode > ACTIVITY_REQUEST_LOCATION_PROPERTIES || myApp.glThreadController == null) return;
		myApp.afterNativeUiClosed();
		// Handled before the RESULT_OK check, because Settings ends with its own result codes.
		if (requestCode == ACTIVITY_REQUEST_OPTIONS) onOptionsResult(resultCode);
		if (resultCode != RESULT_OK || data == null) return;
		if (requestCode == ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER) {
			final String id = data.getStringExtra("selectedId");
			if (id != null) myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!myIsDestroyRequested) myApp.atomicSelectLandscapeToCurrentLocation(id, false);
				}
			});
		} else if (requestCode == ACTIVITY_REQUEST_LOCATION_ORGANIZER) {
			LocationManager lm = Host.geti().getModel().getLocationManager();
			// The organizer's list replaces the whole list, and apply() runs once after all the
			// edits.
			lm.clear();
			for (String s : data.getStringArrayListExtra("ids")) lm.add(s);
			lm.setHomeId(data.getStringExtra("homeId"));
			lm.setGeoLocationEnabled(data.getBooleanExtra("geoLocationEnabled", false));
			lm.apply();
			final String id = data.getStringExtra("selectedId");
			// Without a selected id, the current location stays.
			if (id == null) return;
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!myIsDestroyRequested) myApp.atomicSelectLocation(id, false);
				}
			});
		} else if (requestCode == ACTIVITY_REQUEST_LOCATION_PROPERTIES) {
			// a new name or station: the header reads the info again
			LocationManager lm = Host.geti().getModel().getLocationManager();
			lm.invalidate();
			lm.apply();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// an interrupted request delivers empty results and counts as refused
		boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
		PermissionCallback callback;
		if (requestCode == PRC_LOCATION_PERMISSION) {
			callback = myLocationPermissionCallback;
			// Cleared before the callback runs, so the callback can start a new request.
			myLocationPermissionCallback = null;
		} else if (requestCode == PRC_EXTERNAL_STORAGE_PERMISSION) {
			callback = myStoragePermissionCallback;
			myStoragePermissionCallback = null;
		} else return;
		if (callback != null) callback.onResult(granted);
	}

	/** One location request at a time; a second caller gets false at once. */
	@TargetApi(Build.VERSION_CODES.M)
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		// Below API 23 permissions are granted at install time, so the answer is true at once.
		if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		if (myLocationPermissionCallback != null) {
			D.severeStackTrace("atomicRequestLocationPermission() is already running, skipped");
			callback.onResult(false);
			return;
		}
		myLocationPermissionCallback = callback;
		requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PRC_LOCATION_PERMISSION);
	}

	/** From Android 11 on the permission grants nothing more (scoped storage): nothing to ask. */
	@TargetApi(Build.VERSION_CODES.M)
	public void requestExternalStoragePermission(PermissionCallback callback) {
		if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30 || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		// A second request before the answer replaces this callback, and only the latest one hears
		// the result.
		myStoragePermissionCallback = callback;
		requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PRC_EXTERNAL_STORAGE_PERMISSION);
	}

	/**
	 * Null after onDestroy().
	 */
	public App getApp() {
		return myApp;
	}

	public AppModel getModel() {
		return myApp.getModel();
	}

	public OverflowMenuController getOverflowMenuController() {
		return myOverflowMenuController;
	}

	public FiveStarDialogController getFiveStarDialogController() {
		return myFiveStarDialogController;
	}

	public boolean isPaused() {
		return myIsPaused;
	}

	public boolean isDestroyRequested() {
		return myIsDestroyRequested;
	}
}
