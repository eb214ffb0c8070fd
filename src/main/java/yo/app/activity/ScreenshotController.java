/*
 * Sets up preset scenes for debug and store screenshots and captures them to external storage as
 * PNG files. A scene means a landscape, a simulated clock, canned weather JSON from assets and a
 * location name. selectShotContext applies a scene, then carries on through onLandscapeReady and
 * onSeasonReady once landscape and season loading finish. takeStoreShot applies the next locale
 * and its units, then calls take. Frames are rendered and read on the GL thread, while dialogs,
 * toasts and file writes run on the main thread, each queued through its thread controller. Flags
 * for the open tutorial, the pinned moon and a running capture let later calls undo or skip work.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.guide.TutorialTimeSwipeController;
import yo.app.debug.DummyAdapter;
import yo.app.view.AppView;
import yo.app.view.screen.AppScreen;
import yo.lib.YoLibrary;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Holds one mutable session: the current shot index, the locale rotation position and the capture
 * flag persist between calls, so one instance should serve one app.
 */
public class ScreenshotController  {
	private final App myApp;
	private AlertDialog myProgressDialog;
	/**
	 * Checked between the render, read and wrap steps of paintStageToBitmap; once true, the
	 * capture yields null and the main thread shows a "Cancelled" toast.
	 */
	private boolean myIsCancelled;
	/**
	 * Path relative to the app's external storage folder, stored by take and read later on the
	 * main thread when the file is written.
	 */
	private String myCurrentShotPath;
	private DialogInterface.OnCancelListener onProgressCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};
	/**
	 * One shared listener instance is reused for every landscape selection; it detaches itself on
	 * each finish so it fires only once per task.
	 */
	private EventListener onLandscapeSelectFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			((TaskEvent)e).getTask().onFinishSignal.remove(this);
			onLandscapeReady();
		}
	};
	/**
	 * Stays -1 until selectShotContext runs; selectLocaleShot and takeStoreShot index the shot
	 * list with it, so they need a shot selected first.
	 */
	private int myCurrentShotIndex = -1;
	/**
	 * Tracked so cleanPrevShot cancels the tutorial only when this controller started it.
	 */
	private boolean myIsSwipeTutorialOpen = false;
	private boolean myIsMoonPinned = false;
	private AlertDialog myStoreShotsMenu;
	/**
	 * Play state to restore when the menu closes; the Play/Pause item toggles it, so the toggled
	 * state is the one applied on dismiss.
	 */
	private boolean myPlayBeforeMenu = false;
	private ArrayList<LocaleInfo>  myLocaleInfos;
	private ArrayList<ShotInfo>  myShotInfos;
	/**
	 * Position in the locale list used by the next takeStoreShot; it wraps to 0 after the last
	 * locale.
	 */
	private int myShotCurrentLocaleIndex = 0;
	/**
	 * Set by takeStoreShot and cleared on the GL thread after the PNG is written and the progress
	 * dialog is hidden.
	 */
	private boolean myTakingScreenshot = false;

	public ScreenshotController(App app) {
		myApp = app;
	}
	
	/**
	 * Entry point for a capture; it shows Toasts, so it runs on the main thread. fileName may
	 * contain subfolders, which are created before writing.
	 */
	public void take(String fileName) {
		myCurrentShotPath = fileName;

		myApp.requestExternalStoragePermission(new PermissionCallback() {
			@Override
			public void onResult(boolean granted) {
				if (!granted) {
					Toast.makeText(myApp.getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
					return;
				}
				take2();
			}
		});
	}

	/**
	 * Opens the progress dialog before queuing the capture, so the dialog is already showing when
	 * the GL thread renders.
	 */
	private void take2()
	{
		openProgressAlert();

		myApp.glThreadController.queueEvent(new Runnable() {
			public void run() {
				glTake();
			}
		});
		

	}
	
	/**
	 * Runs on the GL thread because reading pixels needs the current GL context; the result is
	 * passed to the main thread, which shows UI and writes the file.
	 */
	private void glTake() {
		final Bitmap bitmap = paintStageToBitmap();

		if (bitmap == null) {
			// cancelled
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Toast.makeText(myApp.getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
					myProgressDialog.hide();
				}
			});
		} else {
			// Bitmap ownership moves to this runnable, which recycles it after writing whether or
			// not the export succeeded.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					String extDir = Environment.getExternalStorageDirectory().getPath();
					String path = extDir + "/" + YoLibrary.yowindowExternalStoragePath + "/" + myCurrentShotPath;

					// Splits off the directory part, e.g. ".../store_shots/ru/p3.png" yields
					// ".../store_shots/ru", which mkdirs creates together with any missing
					// parents.
					int i = path.lastIndexOf("/");
					if (i == -1) throw new RuntimeException("Unexpected path, \"/\" missing");
					String dirPath = path.substring(0, i);
					File dir = new File(dirPath);
					dir.mkdirs();

					// A write failure is only logged; the bitmap is still recycled and the dialog
					// hidden.
					try {
						D.p("exportBitmap(), path=" + path);
						exportBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
					} catch (Exception e) {
						D.severe("file save error...\n"+ e);
					}
					bitmap.recycle();
					myProgressDialog.hide();

					// The flag is cleared on the GL thread, and only after the file has been
					// written.
					myApp.glThreadController.queueEvent(new Runnable() {
						public void run() {
							myTakingScreenshot = false;
						}
					});

				}
			});
		}
	}
	
	/**
	 * Returns null when cancelled at any of the three checkpoints, otherwise a stage-sized bitmap.
	 */
	private Bitmap paintStageToBitmap() {
        Bitmap bitmap = null;
		AppView view = myApp.getView();

		if(!myIsCancelled) {
			// draw the frame directly on the current thread before reading the pixels
			view.getRenderer().onDrawFrame(null);
			// Rendering one frame here, before the read, makes the framebuffer hold the current
			// scene and not a stale one.
			if (!myIsCancelled) {
				Stage stage = view.getStage();
				Bitmap b1 = BitmapUtil.createBitmapFromOpenGl(0, 0, stage.getWidth(), stage.getHeight());
				if (!myIsCancelled) {
					// Marks the bitmap opaque, so the exported PNG carries no alpha from the GL
					// buffer.
					b1.setHasAlpha(false);
					bitmap = b1;
				}
			}
		}
		return bitmap;
	}	

	/**
	 * Throws IOException only from opening or writing the stream; the success toast is shown only
	 * after close, so it must be called on the main thread.
	 */
	protected void exportBitmap(final Bitmap bitmap, Bitmap.CompressFormat compressFormat, int compressRatio, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless and Android ignores the quality argument for it, so 0 does not lower
		// image quality.
		bitmap.compress(compressFormat, compressRatio, out);
		out.flush();
		out.close();

		Toast.makeText(myApp.getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT).show();
	}

	private void openProgressAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp.getActivity());
		builder.setMessage(RsLocale.get("Please wait...")).setCancelable(true).setTitle("Taking screenshot");
		builder.setOnCancelListener(onProgressCancel);
		myProgressDialog = builder.create();
		
		myProgressDialog.show();
	}

	/**
	 * Pauses the stage while the menu is open and restores the remembered play state on dismiss.
	 */
	public void openMenu() {
		// The play state is read and changed on the GL thread, because stage state belongs to the
		// renderer.
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				YoStage stage = myApp.getView().screen.yostage;
				myPlayBeforeMenu = stage.isPlay();
				if (stage.isPlay()) {
					stage.setPlay(false);
				}
			}
		});
		// Built once and reused; later calls only show it again.
		if (myStoreShotsMenu == null) {

			LayoutInflater inflater = ((LayoutInflater)myApp.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			View view = inflater.inflate(R.layout.debug_list_layout, null);
			final ListView list = (ListView)view.findViewById(R.id.debug_list);
			// Item ids "0" to "5" are indexes into the shot list in the order built by
			// createShotInfos; the other ids name commands.
			list.setAdapter(new DummyAdapter(myApp.getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, new DummyAdapter.Item[] {
					new DummyAdapter.Item("Village, Current, Summer, day", "0"),
					new DummyAdapter.Item("Village, Summer, night", "1"),
					new DummyAdapter.Item("Airport, Summer, night", "2"),
					new DummyAdapter.Item("Seaside, Thunderstorm", "3"),
					new DummyAdapter.Item("Oriental, Winter", "4"),
					new DummyAdapter.Item("Town, Winter", "5"),
					new DummyAdapter.Item("Reset YoStage context", "resetYoStageContext"),
					new DummyAdapter.Item("Play/Pause", "pause"),
			}));

			list.setOnItemClickListener (new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					final String id2 = ((DummyAdapter.Item)list.getAdapter().getItem(position)).id;
					// The click arrives on the main thread and is forwarded to the GL thread,
					// where all scene changes happen.
					myApp.glThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							glOnItemClick(id2);
						}
					});
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(myApp.getActivity());
			builder.setView(view);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					myApp.glThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							myApp.getView().screen.yostage.setPlay(myPlayBeforeMenu);
						}
					});
				}
			});
			myStoreShotsMenu = builder.create();
		}
		
		myStoreShotsMenu.show();
	}
	
	/**
	 * Numeric ids select a shot, e.g. "3" leads to selectShotContext(3, null). Ids that fail to
	 * parse leave shotIndex at -1 and fall through to the command checks.
	 */
	private void glOnItemClick(String id) {
		int shotIndex = -1;
		try {
			shotIndex = Integer.parseInt(id);
		} catch (NumberFormatException e) {
		}
		if (shotIndex != -1) {
			selectShotContext(shotIndex, null);
		}
		if (id.equals("resetYoStageContext")) {
			resetYoStageContext();
		} else if (id.equals("pause")) {
			onPause();
		}
	}

	/**
	 * Toggles the remembered state rather than reading the stage, so the later dismiss keeps the
	 * user's choice.
	 */
	private void onPause() {
		YoStage stage = myApp.getView().screen.yostage;
		myPlayBeforeMenu = !myPlayBeforeMenu;
		stage.setPlay(myPlayBeforeMenu);
	}

	/**
	 * index must be 0 to 5, or ArrayList.get throws. callback runs at the end of onSeasonReady,
	 * which may come later if the landscape or season is still loading.
	 */
	public void selectShotContext(int index, Runnable callback) {
		if (myShotInfos == null) {
			myShotInfos = createShotInfos();
		}
		myCurrentShotIndex = index;
		myCurrentShotSelectionCallback = callback;
		
		// Undoes the tutorial and moon pin from the previous shot before anything is applied for
		// the new one.
		cleanPrevShot();

		ShotInfo shotInfo = myShotInfos.get(index);

		App app = myApp;
		AppView view = app.getView();
		AppScreen screen = view.screen;

		MomentModel momentModel = app.getModel().getMomentModel();
		Location location = momentModel.location;
		
		// The offset is cast to int before use, so a fractional zone such as 5.5 shifts the hours
		// by only 5.
		float timeZone = momentModel.moment.getTimeZone();
		Date date;
		
		// Shot times are local wall-clock times. With timeZone 3, a live time of 06:20 becomes
		// 03:20 GMT; Date rolls negative hours back into the previous day.
		date = TimeUtil.clone(shotInfo.live);
		// shift the hours by the time zone offset
		date.setHours(date.getHours() - (int)timeZone);

		// Fixes the simulated "now" used by TimeUtil for this shot; resetYoStageContext clears it
		// again with null.
		TimeUtil.setDebugGmt(date);

		// With selectedTime set, the moment is pinned to that time; otherwise it follows the debug
		// "now" through goLive.
		if (shotInfo.selectedTime != null) {
			date = TimeUtil.clone(shotInfo.selectedTime);
			date.setHours(date.getHours() - (int)timeZone);
			momentModel.moment.setGmt(date);
		}
		else
		{
			momentModel.moment.goLive();
		}

		// Shots without locationName pass null here.
		LocationInfo locationInfo = location.getInfo();
		locationInfo.setName(shotInfo.locationName);

		LocationManager manager = location.getLocationManager();
		manager.invalidate();
		manager.apply();

		// Taken after setDebugGmt, then used to shift the start times in the current-weather JSON.
		Date now = TimeUtil.createGmt();
		JSONObject json = null;
		String path = "weather/" + shotInfo.currentName + ".js";
		try {
			json = JsonUtil.loadFromAssets(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Load errors only print a stack trace and leave json null, which this line turns into a
		// RuntimeException.
		if (json == null) throw new RuntimeException("json load error, path: " + path);
		
		DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
		location.weather.current.metar.setDebugJson(json);


		try {
			json = JsonUtil.loadFromAssets("weather/" + shotInfo.forecastName + ".js");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) throw new RuntimeException("json load error, path: " + "weather/" + shotInfo.currentName + ".js");

		// Forecast times are shifted by the location's time zone, not by "now" as the current
		// weather is.
		DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
		location.weather.forecast.setDebugJson(json);
		
		// Both models are invalidated before apply so that every property recomputes from the new
		// time and weather.
		momentModel.invalidateAll();
		momentModel.moment.invalidateAll();
		momentModel.apply();
		momentModel.moment.apply();
		
		if (index == 1) {
			if (!DeviceProfile.isTv) {
				openSwipeTutorial();
			}
		}
		
		// TV always opens the inspector; otherwise the tablet or phone flag of the shot decides.
		screen.getInspectorFolderController().getView().setOpen(DeviceProfile.isTv ? true : DeviceProfile.isTablet ? shotInfo.openInspectorTablet : shotInfo.openInspector);
		
		if (shotInfo.landscapeId != null) {
			// A non-null task means loading is asynchronous; on null, the code goes on right away
			// with the current landscape.
			Task task = app.atomicSelectLandscape(shotInfo.landscapeId, true);
			if (task != null) {
				task.onFinishSignal.add(onLandscapeSelectFinish);
				return;
			}
		}
		
		onLandscapeReady();
	}

	private Runnable myCurrentShotSelectionCallback;
	
	/**
	 * Each undo runs only if its flag is set, so calling this with nothing open does nothing.
	 */
	private void cleanPrevShot() {
		if (myIsSwipeTutorialOpen) {
			closeSwipeTutorial();
		}
		if (myIsMoonPinned) {
			unpinMoon();
		}
	}
	
	private void openSwipeTutorial() {
		myIsSwipeTutorialOpen = true;
		TutorialTimeSwipeController controller = myApp.getController().requestTutorialTimeSwipeController();
		// The flag is set before start, so the tutorial starts in screenshot mode.
		controller.isScreenShot = true;
		controller.start();
	}

	private void closeSwipeTutorial() {
		myIsSwipeTutorialOpen = false;
		TutorialTimeSwipeController controller = myApp.getController().requestTutorialTimeSwipeController();
		controller.isScreenShot = false;
		controller.cancel();
	}

	/**
	 * Places the moon at 58% of the sky width, and 200 vector units scaled by the landscape above
	 * the bottom. With a 1000×800 sky and scale 1.5, that gives (580, 500).
	 */
	public void pinMoon() {
		myIsMoonPinned = true;
		YoStage stage = myApp.getView().screen.yostage;
		SkyModel skyModel = stage.getStageModel().getSkyModel();
		skyModel.screenshotMoonPoint = new Point(skyModel.getWidth() * 0.58f, skyModel.getHeight() - stage.getLandscape().getVectorScale() * 200);
		// Requests a delta before apply, so the new moon point reaches the sky's listeners.
		skyModel.requestDelta();
		skyModel.apply();
	}

	public void unpinMoon() {
		myIsMoonPinned = false;
		YoStage stage = myApp.getView().screen.yostage;
		SkyModel skyModel = stage.getStageModel().getSkyModel();
		skyModel.screenshotMoonPoint = null;
	}

	/**
	 * Applies the stage model, then waits for any season load still running, so that
	 * setupScreenshot sees the final landscape.
	 */
	private void onLandscapeReady() {
		YoStage yostage = myApp.getView().screen.yostage;
		final Landscape landscape = yostage.getLandscape();
		yostage.getStageModel().apply();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener() {
				public void onEvent(Event e) {
					// Removes itself first, so a later season load does not call onSeasonReady
					// again.
					landscape.onSeasonLoadFinish.remove(this);
					onSeasonReady();
				}
			});
			return;
		}
		else {
			onSeasonReady();
		}
	}

	private void onSeasonReady() {
		// The shot index is passed as a string, e.g. shot 2 becomes "2".
		myApp.getView().screen.yostage.getLandscape().setupScreenshot("" + myCurrentShotIndex);

		// Shot 2 is the night shot with the airport landscape, and only that one pins the moon.
		if (myCurrentShotIndex == 2) {
			pinMoon();
		}
		
		if (myCurrentShotSelectionCallback != null) {
			myCurrentShotSelectionCallback.run();
		}
	}

	/**
	 * Undoes what selectShotContext set: debug clock, pinned moment, debug weather and location
	 * name.
	 */
	private void resetYoStageContext() {

		cleanPrevShot();

		App app = myApp;

		TimeUtil.setDebugGmt(null);

		MomentModel momentModel = app.getModel().getMomentModel();
		Location location = momentModel.location;

		momentModel.moment.goLive();
		momentModel.moment.invalidateAll();

		location.weather.current.metar.setDebugJson(null);
		location.weather.forecast.setDebugJson(null);
		
		LocationInfo locationInfo = location.getInfo();
		locationInfo.setName(null);

		momentModel.invalidateAll();
		momentModel.apply();
		
	}

	/**
	 * Uses myShotInfos and myCurrentShotIndex, so selectShotContext must run first or the list is
	 * null.
	 */
	private void selectLocaleShot(int localeShotIndex) {
		if (myLocaleInfos == null) {
			myLocaleInfos = createLocaleInfos();
		}

		App app = myApp;
		AppView view = app.getView();
		AppScreen screen = view.screen;
		MomentModel momentModel = app.getModel().getMomentModel();
		Location location = momentModel.location;
		LocationInfo locationInfo = location.getInfo();
		ShotInfo shotInfo = myShotInfos.get(myCurrentShotIndex);
		LocaleInfo localeInfo = myLocaleInfos.get(localeShotIndex);
		// A null lang means the locale id is also the language file name, e.g. "ru" loads
		// "lang/ru.js".
		String lang = localeInfo.lang;
		if (lang == null) lang = localeInfo.id;
		RsLocale.syncLoadLocale("lang/" + lang + ".js", lang);
		RsLocale.setLocale(lang);
	    // Cached time-locale data is reset, so dates and times are formatted in the new language.
	    TimeLocale.resetLocales();
		
		int shotIndex = myCurrentShotIndex;
		// Shots 0 and 1 share the village scene, so shot 1 reuses the names in slot 0; slot 1 of
		// locationNames is never read.
		if (shotIndex == 1) shotIndex = 0;
		
		String name = localeInfo.locationNames[shotIndex];
		// With no local name for the shot, the shot's own name is used, which is null for shots 0
		// and 1.
		if (name == null) name = shotInfo.locationName;
		locationInfo.setName(name);
		
		LocationManager manager = location.getLocationManager();
		manager.invalidate();
		manager.apply();
		
		// Locales with no unit system use "metric".
		String unitSystemId = localeInfo.unitSystemId != null ? localeInfo.unitSystemId : "metric";
		UnitManager.geti().selectUnitSystem(unitSystemId);
		
	     
		TimeFormat timeFormat = TimeFormat.parse("H:mm:ss");
		// Only the "en_us" locale uses the 12-hour format; all other locales use 24-hour.
		if (RsUtil.equal(localeInfo.id, "en_us")) {
			timeFormat = TimeFormat.parse("h:mm:ss");
		}
		RsSystemContext.geti().setTimeFormat(timeFormat);

	}

	/**
	 * Per-locale settings for store shots; locationNames holds six slots indexed by shot index,
	 * and null entries fall back.
	 */
	private static class LocaleInfo {
		public String id;
		public String[] locationNames = new String[6];
		public String unitSystemId;
		public boolean southerHemisphere;
		public String lang;
	}
	
	/**
	 * One preset scene. live is the simulated current wall-clock time, and selectedTime, when set,
	 * pins the shown moment. currentName and forecastName are asset file names without ".js".
	 */
	private static class ShotInfo {
		String locationName;
		String landscapeId;
		Date live;
		Date liveSouthern;
		Date selectedTime;
		Date selectedTimeSouthern;
		public String currentName;
		public String forecastName;
		boolean openInspector = false;
		boolean openInspectorTablet = false;
	}

	/**
	 * Each call captures the current shot in the next locale. The locale is applied before take is
	 * queued, so the frame is rendered in that language.
	 */
	public void takeStoreShot() {
		// While a capture is running, the call returns without moving the locale index, so the
		// skipped locale is taken on the next call.
		if (myTakingScreenshot) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Toast.makeText(myApp.getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		myTakingScreenshot = true;
		selectLocaleShot(myShotCurrentLocaleIndex);
		// File numbers start at 1, so shot index 2 becomes "3".
		String originalShotId = "" + (myCurrentShotIndex + 1);
		String localeId = myLocaleInfos.get(myShotCurrentLocaleIndex).id;
		String path = "store_shots/" + localeId + "/";
		String prefix = DeviceProfile.isTv ? "tv" : DeviceProfile.isTablet ? "t" : "p";
		// Example: locale "ru", shot index 2 on a phone gives "store_shots/ru/p3.png"; a tablet
		// gives "t3" and a TV gives "tv3".
		final String finalPath = path + prefix + originalShotId + ".png";
		
		// take shows a dialog and asks for permission, so it is queued on the main thread.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				take(finalPath);
			}
		});
		
		myShotCurrentLocaleIndex++;
		// Wraps to the first locale after the last one, so repeated calls cycle through every
		// locale in list order.
		if (myShotCurrentLocaleIndex == myLocaleInfos.size()) {
			myShotCurrentLocaleIndex = 0;
		}
	}

	/**
	 * Builds six scenes whose order must match the menu ids "0" to "5" and the index checks in
	 * selectShotContext and onSeasonReady.
	 */
	private ArrayList<ShotInfo> createShotInfos() {
		ArrayList<ShotInfo> list = new ArrayList<ShotInfo>();
		
		ShotInfo item = new ShotInfo();
		item.currentName = "currentSummerDay";
		item.forecastName = "forecastSummer";
		
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month; the
		// times are local wall-clock times, which selectShotContext shifts to GMT.
		item.live = new Date(115, 5, 10, 6, 20, 0);
		item.liveSouthern = new Date(115, 0, 10, 9, 30, 0);

		item.openInspectorTablet = true;

		item.landscapeId = "com.yowindow.village";
		
		list.add(item);

		item = new ShotInfo();
		item.currentName = "currentSummerDay";
		item.forecastName = "forecastSummer";

		item.live = new Date(115, 5, 10,9,30,0);
		item.liveSouthern = new Date(115, 0, 10, 9, 30, 0);
		
		item.selectedTime = new Date(115, 5, 10,19,58,0);
		item.selectedTimeSouthern = new Date(115, 0, 10, 19, 58, 0);

		item.openInspectorTablet = false;
		
		item.landscapeId = "com.yowindow.village";
		
		list.add(item);
		
		item = new ShotInfo();

		item.currentName = "currentSummerNight";
		item.forecastName = "forecastSummer";
		
		item.live = new Date(115, 5, 2,0,35,0);
		
		item.openInspectorTablet = false;

		item.landscapeId = "com.yowindow.airport";
		item.locationName = "New York";

		list.add(item);

		item = new ShotInfo();

		item.currentName = "currentThunderstorm";
		item.forecastName = "forecastThunderstorm";

		item.live = new Date(114, 6, 22,14,5,0);
		item.liveSouthern = new Date(114, 1, 10, 8, 30, 0);
		
		item.openInspectorTablet = true;

		item.landscapeId = "com.yowindow.seaside";
		item.locationName = "Bali";

		list.add(item);
		
		item = new ShotInfo();

		item.currentName = "currentWinter";
		item.forecastName = "forecastWinter";

		item.live = new Date(115, 11, 25,11,12,0);
		
		item.openInspectorTablet = true;

		item.landscapeId = "com.yowindow.oriental";
		item.locationName = "Tokyo";

		list.add(item);
		
		item = new ShotInfo();

		item.currentName = "currentWinter";
		item.forecastName = "forecastWinter";

		item.live = new Date(115, 0, 1,11,12,0);
		
		item.openInspector = true;
		item.openInspectorTablet = true;

		item.landscapeId = "com.yowindow.town";
		item.locationName = "Prague";

		list.add(item);

		
		return list;
	}

	/**
	 * List order sets the order in which takeStoreShot cycles through locales; each id is also the
	 * output folder name.
	 */
	private ArrayList<LocaleInfo> createLocaleInfos() {
		ArrayList<LocaleInfo> list = new ArrayList<LocaleInfo>();

		LocaleInfo item;

		item = new LocaleInfo();
		item.id = "en";
		item.lang = "en";
		// Slot numbers in locationNames are shot indexes, so slot 0 names the village scene and
		// slot 5 the town scene.
		item.locationNames[0] = "Oxford";
		list.add(item);


		item = new LocaleInfo();
		item.id = "ru";
		item.locationNames[0] = "Рязань";
		item.locationNames[2] = "Нью-Йорк";
		item.locationNames[3] = "Бали";
		item.locationNames[4] = "Токио";
		item.locationNames[5] = "Прага";
		item.unitSystemId = "russia";
		list.add(item);

		item = new LocaleInfo();
		item.id = "ja";
		item.locationNames[0] = "京";
		item.locationNames[3] = "バリ";
		item.locationNames[5] = "プラハ";
		list.add(item);

		item = new LocaleInfo();
		item.id = "en_us";
		item.lang = "en";
		item.locationNames[0] = "Harward";
		item.locationNames[3] = "Hawaii";
		item.unitSystemId = "us";
		list.add(item);

		item = new LocaleInfo();
		item.id = "en_australia";
		item.lang = "en";
		item.locationNames[0] = "Sydney";
		item.locationNames[3] = "Perth";
		item.southerHemisphere = true;
		list.add(item);

		item = new LocaleInfo();
		item.id = "en_canada";
		item.lang = "en";
		item.locationNames[0] = "Osoyoos";
		list.add(item);

		item = new LocaleInfo();
		item.id = "fr_canada";
		item.lang = "fr";
		item.locationNames[0] = "Quebec";
		list.add(item);

		item = new LocaleInfo();
		item.id = "de";
		item.locationNames[0] = "München";
		item.locationNames[3] = "Palma de Mallorca";
		item.locationNames[5] = "Prag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "fr";
		item.locationNames[0] = "Bordeaux";
		list.add(item);

		item = new LocaleInfo();
		item.id = "it";
		item.locationNames[0] = "Bolzano";
		item.locationNames[5] = "Praga";
		list.add(item);

		item = new LocaleInfo();
		item.id = "da";
		item.locationNames[0] = "København";
		item.locationNames[5] = "Prag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "fi";
		item.locationNames[0] = "Lappeenranta";
		item.locationNames[5] = "Praha";
		list.add(item);

		item = new LocaleInfo();
		item.id = "no";
		item.locationNames[0] = "Tromsø";
		item.locationNames[5] = "Praha";
		list.add(item);

		item = new LocaleInfo();
		item.id = "sv";
		item.locationNames[0] = "Vettershaga";
		item.locationNames[5] = "Prag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "pt";
		item.locationNames[0] = "Tóquio";
		item.locationNames[5] = "Praga";
		list.add(item);

		item = new LocaleInfo();
		item.id = "pt_br";
		item.lang = "pt";
		item.locationNames[0] = "Gramado";
		item.locationNames[3] = "Bonito";
		item.locationNames[5] = "Praga";
		list.add(item);

		item = new LocaleInfo();
		item.id = "nl";
		item.locationNames[0] = "De Bilt";
		item.locationNames[4] = "Tokio";
		item.locationNames[5] = "Praag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "es";
		item.locationNames[0] = "Huesca. Pirineo Aragonés";
		item.locationNames[5] = "Praag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "tr";
		item.locationNames[0] = "İstanbul";
		item.locationNames[3] = "Antalya";
		item.locationNames[5] = "Prag";
		list.add(item);

		item = new LocaleInfo();
		item.id = "chs";
		item.locationNames[0] = "北京";
		item.locationNames[3] = "上海";
		item.locationNames[5] = "布拉格";
		list.add(item);

		item = new LocaleInfo();
		item.id = "ko";
		item.locationNames[0] = "서울";
		item.locationNames[5] = "프라하";
		list.add(item);	
		
		item = new LocaleInfo();
		item.id = "el";
		item.locationNames[0] = "Αθήνα";
		item.locationNames[3] = "Κρήτης";
		item.locationNames[5] = "Πράγα";
		list.add(item);
		
		item = new LocaleInfo();
		item.id = "cs";
		item.locationNames[0] = "Karlovy Vary";
		item.locationNames[5] = "Praha";
		list.add(item);

		item = new LocaleInfo();
		item.id = "sk";
		item.locationNames[0] = "Bratislava";
		item.locationNames[3] = "Bali";
		item.locationNames[5] = "Praha";
		list.add(item);
		
		item = new LocaleInfo();
		item.id = "pl";
		item.locationNames[0] = "Warszawa";
		item.locationNames[3] = "Bali";
		item.locationNames[5] = "Kraków";
		list.add(item);

		item = new LocaleInfo();
		item.id = "bg";
		item.locationNames[0] = "София";
		item.locationNames[3] = "Варна";
		item.locationNames[5] = "Прага";
		list.add(item);

		item = new LocaleInfo();
		item.id = "hu";
		item.locationNames[0] = "Budapest";
		item.locationNames[3] = "Bali";
		item.locationNames[5] = "Prága";
		list.add(item);

		item = new LocaleInfo();
		item.id = "uk";
		item.locationNames[0] = "Николаев";
		item.locationNames[3] = "Одеса";
		item.locationNames[4] = "Токіо";
		item.locationNames[5] = "Прага";
		list.add(item);

		return list;
	}

	public void openDefaultShot() {
		// Selects the thunderstorm scene with an empty callback, so nothing extra runs once the
		// scene is ready.
		selectShotContext(3, new Runnable() {
			public void run() {
			}
		});
	}
}
