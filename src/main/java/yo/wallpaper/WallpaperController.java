/*
 * Drives a live wallpaper engine through its lifecycle and keeps the stage showing the right
 * location, moment and landscape. The intended call order is the constructor, onGlContextReady,
 * afterPreload, then onPause/onResume, and finally dispose. The fade-out started in afterPreload
 * ends in onStart, which hooks the location listeners and sets myIsStarted from the main thread.
 * Location and landscape changes funnel through atomicResolveCurrentLocationAndLandscape,
 * atomicSelectLocation and atomicSelectLandscape, each keeping at most one pending task of its
 * kind. Most listeners hop onto the GL thread through glThreadController.queueEvent and check
 * myIsDisposed there, because queued work can run after dispose.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;

import yo.app.view.UiSchemeController;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.controller.AccelerometerController;
import yo.host.controller.SelectLocationTask;
import yo.host.controller.WidgetSelectionController;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.view.WaitScreenController;
import yo.host.view.YoStageController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.options.OptionsWallpaper;
import yo.wallpaper.view.WallpaperView;
import yo.wallpaper.view.WallpaperViewController;

public class WallpaperController {
	private static final long RESET_TO_ASSIGNED_TIMEOUT_MS = 5000L;

	private Wallpaper.Engine myEngine;
	private UiSchemeController myUiSchemeController;
	private SelectLocationTask mySelectLocationTask;
	private LocationInfo myLocationInfo;
	private WallpaperViewController myViewController;
	private LandscapeLoadTask myLandscapeLoadTask;
	private AccelerometerController myAccelerometerController;
    private WallpaperBackgroundUpdateController myBackgroundUpdateController;

	/**
	 * Passed to waitScreen.fadeOut in afterPreload; the controller starts whether or not the fade
	 * was cancelled.
	 */
	private WaitScreen.FinishCallback onScreenFadeIn = new WaitScreen.FinishCallback() {

		@Override
		public void onFinish(final boolean cancelled) {
			onStart();
		}

	};

	/**
	 * Re-resolution is queued on the GL thread because it reads and changes the stage; false means
	 * no wait screen is shown.
	 */
	private EventListener onLocationManagerChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			myEngine.glThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(myIsDisposed) return;
					atomicResolveCurrentLocationAndLandscape(false);
				}

			});
		}
	};

	/**
	 * Listens to whichever LocationInfo onStart or atomicSelectLocation last attached. The
	 * landscape is chosen from the wallpaper option first, then the location info, then a
	 * hard-coded default id, and a load starts only when it differs from the one on stage.
	 * Example: option null, info gives "X", stage already shows "X", so nothing happens.
	 */
	private EventListener onLocationInfoChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			myEngine.glThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(myIsDisposed){
						return;
					}
					String currentId = myEngine.getView().screen.yostage.getLandscape() != null ? myEngine.getView().screen.yostage.getLandscape().info.getId() : null;
					String landscapeString = OptionsWallpaper.getSelectedLandscape();
                    if (landscapeString == null) {
                        landscapeString = myLocationInfo.getLandscape();
                    }
                    if (landscapeString == null) {
                        landscapeString = "com.yowindow.village";
                    }
					if (!RsUtil.equal(currentId, landscapeString)) {
						atomicSelectLandscape(landscapeString, false);
					}
				}

			});
		}
	};

	/**
	 * A running wait screen forces continuous rendering in non-dynamic mode, so its start and
	 * finish both re-evaluate the render mode.
	 */
	private EventListener onWaitScreenStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateRenderMode();
		}
	};

	private EventListener onWaitScreenFinish = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateRenderMode();
		}
	};

	/**
	 * Runs directly on the dispatching thread, not queued. Only a delta with the home flag set
	 * triggers a re-resolve.
	 */
	private EventListener onLocationChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if(myIsDisposed){
                return;
            }
			DeltaEvent e = (DeltaEvent)event;
			LocationDelta d = (LocationDelta)e.delta;
			if (d.home) {
				atomicResolveCurrentLocationAndLandscape(false);
			}
		}
	};

	/**
	 * Option changes that arrive after dispose are logged with a stack trace and ignored.
	 */
	private EventListener onOptionsChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if(myIsDisposed){
				String error = "WallpaperController is disposed, skipped";
				D.severeStackTrace(error);
				new RuntimeException(error);
				return;
			}
			reflectOptions();
		}

	};

	/**
	 * The widget moment is applied before the location comparison, so a time change takes effect
	 * even when the location stays the same.
	 */
	private EventListener onWidgetSelectionChange = new EventListener() {

		@Override
		public void onEvent(final Event event) {
			final WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			myEngine.glThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					MomentModel momentModel = myEngine.getModel().getMomentModel();
					momentModel.moment.assign(e.moment);
					momentModel.invalidateAll();
					momentModel.apply();

					Location location = myEngine.getModel().getLocation();
					// Either the raw id or the resolved id may match the widget's id, so home and
					// its resolved id count as the same location.
					boolean isSame = RsUtil.equal(location.getLocationId(), e.locationId) || RsUtil.equal(location.getResolvedId(), e.locationId);
					if (isSame) {
						return;
					}

					// Any pending selection is cancelled before the new one is started.
					if (mySelectLocationTask != null) {
						mySelectLocationTask.cancel();
					}
					atomicSelectLocation(e.locationId, false);
				}

			});
		}
	};

	/**
	 * The field is cleared first, so a cancelled or failed load does not block the next
	 * atomicSelectLandscape call.
	 */
	private Task.OnFinishListener onLandscapeSelectionLoadFinish = new Task.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent event) {
			myLandscapeLoadTask = null;
			LandscapeLoadTask loadTask = (LandscapeLoadTask)event.getTask();
			if (loadTask.isCancelled() || loadTask.getError() != null) {
				return;
			}

			Landscape landscape = loadTask.landscape;

			YoStage yostage = myEngine.getView().screen.yostage;
			if (yostage == null) {
				D.severe("WallpaperController.onLandscapeSelectionLoadFinish(), yostage is null, that means WallpaperView is disposed, skipped");
				return;
			}
			yostage.selectLandscape(landscape);

			// Flushes deferred stage work at once, so the new landscape does not wait for a later
			// flush.
			RsThreadManager.getCurrentThreadController().getDeferrer().apply();
		}

	};

	/**
	 * On the GL thread, and only with the fun option on, a shake triggers the "amelie" landscape
	 * event when the cloud value is fair, partlyCloudy or mostlyCloudy.
	 */
	private EventListener onShake = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("WallpaperController.onShake()");
			myEngine.glThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					if (OptionsGeneral.isFunEnabled()) {
						WallpaperModel model = myEngine.getModel();
						YoStage yostage = myEngine.getView().screen.yostage;
						MomentModel mm = model.getMomentModel();
						Weather weather = mm.weather;
						Landscape landscape = yostage.getLandscape();

						boolean sunIsUp = mm.astro.sunMoonState.sunPosition.elevation >= 0;
						String sky = weather.sky.clouds.getValue();
						boolean fairSky = RsUtil.equal(sky, "fair") || RsUtil.equal(sky, "partlyCloudy") || RsUtil.equal(sky, "mostlyCloudy");
                        boolean isAmelie = fairSky;
						if (isAmelie) {
							landscape.specialEvent("amelie");
						}
					}
				}

			});
		}
	};

	/**
	 * Set only inside onStart's main-thread runnable. Until then onPause and onResume do nothing,
	 * and updateRenderMode keeps rendering continuous.
	 */
	private boolean myIsStarted = false;
	/**
	 * Set first thing in dispose, so queued runnables that check it become no-ops.
	 */
	private boolean myIsDisposed = false;
    /**
     * Starts true, and updateAnimationMode acts only on a change. A first reflectOptions with
     * dynamic mode on therefore leaves sleep state and the background controller untouched.
     */
    private boolean myIsDynamicMode = true;
	
	public WallpaperController (Wallpaper.Engine engine) {
		myEngine = engine;
		myAccelerometerController = new AccelerometerController();
	}

	/**
	 * Both controllers are created only once the GL context exists. afterPreload, onStart and
	 * updateRenderMode use myViewController, so this must run before them.
	 */
	public void onGlContextReady () {
		myViewController = new WallpaperViewController(this);
		myBackgroundUpdateController = new WallpaperBackgroundUpdateController(this);
	}

	/**
	 * Undoes every subscription made elsewhere and cancels pending tasks. The null guards cover a
	 * dispose that comes before afterPreload or onStart.
	 */
	public void dispose () {
		myIsDisposed = true;
		
		if (myUiSchemeController != null) {
			myUiSchemeController.dispose();
		}
		
		WidgetSelectionController selectionController = Host.geti().getWidgetSelectionController();
		if (selectionController != null) {
			selectionController.onSelectionChange.remove(onWidgetSelectionChange);
		}
		
		Options.geti().onChange.remove(onOptionsChange);

		if (myViewController != null) {
			myViewController.dispose();
            // Guarded by the view controller check because both are created together in
            // onGlContextReady.
            myBackgroundUpdateController.dispose();
		}
		myAccelerometerController.onShake.remove(onShake);
		myAccelerometerController.setPlay(false);

		if (mySelectLocationTask != null) {
			mySelectLocationTask.cancel();
			mySelectLocationTask = null;
		}

		if (myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}

		Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
		if (myLocationInfo != null) {
			myLocationInfo.onChange.remove(onLocationInfoChange);
			myLocationInfo = null;
		}

		WallpaperModel model = myEngine.getModel();
		if (model != null) {
			model.getLocation().onChange.remove(onLocationChange);
		}
	}
	
	public void afterPreload() {
		myViewController.afterPreload();
		// Options are applied once before subscribing, so the current values take effect without
		// waiting for a change event.
		reflectOptions();

		Options options = Options.geti();
		options.onChange.add(onOptionsChange);

		WidgetSelectionController selectionController = Host.geti().getWidgetSelectionController();
		if (selectionController != null) {
			selectionController.onSelectionChange.add(onWidgetSelectionChange);
		}
		
		WallpaperView view = myEngine.getView();

		// Needs the yostage stage model, so the view must already be built by preload.
		myUiSchemeController = new UiSchemeController(view.getStage(), view.screen.yostage.getStageModel());
		myUiSchemeController.start();

		IThreadController threadController = RsThreadManager.getCurrentThreadController();
		// Flushes deferred work before the fade is queued; the fade itself runs after this method
		// returns.
		threadController.getDeferrer().apply();
		threadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				WallpaperView view = myEngine.getView();
				view.waitScreen.fadeOut(onScreenFadeIn);
			}

		});
	}

	private void onStart () {
		if(myIsDisposed){
			return;
		}
		// Listeners are added before start() so the first start event is not missed.
		WaitScreenController controller = myViewController.getWaitScreenController();
		controller.onStart.add(onWaitScreenStart);
		controller.onFinish.add(onWaitScreenFinish);
		controller.start();


		LocationManager manager = Host.geti().getModel().getLocationManager();
		String locationId = manager.resolveId(Location.ID_HOME);
		// The result is used without a null check, so the resolved home id must have an entry in
		// the collection.
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		locationInfo.onChange.add(onLocationInfoChange);
		myLocationInfo = locationInfo;

		manager.onChange.add(onLocationManagerChange);

		myEngine.getModel().getLocation().onChange.add(onLocationChange);

		// The widget selection is published from the main thread, and only then is the controller
		// marked started.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				if(myIsDisposed){
                    return;
                }
				String locationId = myEngine.getModel().getLocation().getLocationId();

				Moment m = myEngine.getModel().getMomentModel().moment;

				WidgetSelectionController selectionController = Host.geti().getWidgetSelectionController();
				if (selectionController != null) {
					selectionController.setSelection(locationId, m);
				}

				myIsStarted = true;
				// The pause state is read on the main thread and captured, so the GL runnable acts
				// on that snapshot.
				final Boolean mainPaused = myEngine.isPause();
				myEngine.glThreadController.queueEvent(new Runnable() {

					@Override
					public void run() {
						updateRenderMode();
						YoStageController controller = myEngine.getView().screen.getYoStageController();
						if (mainPaused) {
							D.p("onStart(), before requestSleep() because mainPaused");
							controller.requestSleep();
						}
					}
				});

			}
		});
	}
	
	/**
	 * Stops shake detection, updates the volume and, on the GL thread, recomputes the render mode
	 * and puts the stage to sleep. updateSound mutes only if the engine already reports pause.
	 */
	public void onPause () {
		if (!myIsStarted) {
			return;
		}
		
		myAccelerometerController.onShake.remove(onShake);
		myAccelerometerController.setPlay(false);
		
		updateSound();
		
		myEngine.glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				updateRenderMode();
				YoStageController controller = myEngine.getView().screen.getYoStageController();
				D.p("onPause() before requestSleep()");
				controller.requestSleep();
			}
		});
	}
	
	/**
	 * Mirrors onPause: the accelerometer plays only in dynamic mode, and releaseSleep pairs with
	 * the requestSleep from onPause.
	 */
	public void onResume() {
		if (!myIsStarted) {
			return;
		}
		
		myAccelerometerController.onShake.add(onShake);
		myAccelerometerController.setPlay(OptionsWallpaper.isDynamicMode());
		
		updateSound();
		
		myEngine.glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				updateRenderMode();
				YoStageController controller = myEngine.getView().screen.getYoStageController();
				D.p("onResume() before releaseSleep()");
				controller.releaseSleep();
			}
		});
	}

	private void reflectOptions () {
		// Parallax and sound are set on the calling thread; the stage work below must run on the
		// GL thread.
		myAccelerometerController.setParallaxEnabled(OptionsWallpaper.isParallaxEnabled());
		updateSound();

		Runnable runnable = new Runnable() {

			@Override
			public void run () {
				if(myIsDisposed){
                    return;
                }
				WallpaperView view = myEngine.getView();
				view.screen.invalidate();

				atomicResolveCurrentLocationAndLandscape(false);
				updateAnimationMode();
			}

		};
		// When already on the GL thread the work runs at once instead of being queued behind other
		// events.
		if (myEngine.glThreadController.getThread() == Thread.currentThread()) {
			runnable.run();
		}
		else {
			myEngine.glThreadController.queueEvent(runnable);
		}
	}
	
	/**
	 * Volume is 0 while the engine is paused, otherwise the wallpaper option's volume.
	 */
	public void updateSound() {
		float volume = OptionsWallpaper.getSoundVolume();
		float f = myEngine.isPause() ? 0 : volume;
		myEngine.getSoundManager().setVolume(f);
	}

	/**
	 * Targets only the home location. If the model is on another location, the whole location is
	 * reselected. Otherwise only the landscape is compared: the option first, then the host's
	 * resolved landscape. Example: stage shows A, option null, resolved B, so B is loaded. A null
	 * id is logged, and atomicSelectLandscape then skips it.
	 */
	public void atomicResolveCurrentLocationAndLandscape (boolean showWaitScreen) {
		String locationId = Location.ID_HOME;
		if (locationId == null) {
			D.severe("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
		}

		boolean ok = !myEngine.getModel().getLocation().getLocationId().equals(locationId);
		if (ok) {
			atomicSelectLocation(locationId, showWaitScreen);
		}
		else {
			String currentId = myEngine.getView().screen.yostage.getLandscape() != null ? myEngine.getView().screen.yostage.getLandscape().info.getId() : null;

			String id = OptionsWallpaper.getSelectedLandscape();
			if (id == null) {
				id = Host.geti().getModel().getResolvedLandscapeStringForLocationId(locationId);
			}

			if (id == null) {
				D.severeStackTrace("WallpaperController, landscapeString is null, locationInfo...\n + " + myLocationInfo);
			}

			if (!RsUtil.equal(currentId, id)) {
				atomicSelectLandscape(id, false);
			}
		}
	}

    /**
     * Acts only when the option differs from the cached flag. Dynamic mode wakes the stage and
     * stops background updates; static mode puts the stage to sleep and starts them.
     */
    private void updateAnimationMode() {
        boolean dynamicMode = OptionsWallpaper.isDynamicMode();
        if (myIsDynamicMode != dynamicMode) {
            myIsDynamicMode = dynamicMode;

            yo.host.view.YoStageController controller = myEngine.getView().screen.getYoStageController();
			if (dynamicMode) {
				D.p("updateAnimationMode() before releaseSleep()");
				controller.releaseSleep();
			} else {
				D.p("updateAnimationMode() before requestSleep()");
				controller.requestSleep();
			}

            myBackgroundUpdateController.setPlay(!dynamicMode);
            updateRenderMode();
        }
    }

    /**
     * Example: started, not paused, dynamic off and no wait screen running gives
     * RENDERMODE_WHEN_DIRTY; with a wait screen running it stays continuous. Before start it is
     * always continuous.
     */
    private void updateRenderMode() {
        boolean renderContinuously = true;

        WaitScreenController waitController = myViewController.getWaitScreenController();

        if (myIsStarted && (myEngine.isPause() || (!myIsDynamicMode && !waitController.isRunning()))) {
            renderContinuously = false;
        } else {
            renderContinuously = true;
        }

        RsThreadManager.getCurrentThreadController().getDeferrer().apply();
        int renderMode = renderContinuously ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY;
        myEngine.setRenderMode(renderMode);
        // Requests one frame so the scene is drawn even after switching to when-dirty.
        myEngine.requestRender();
    }

    /**
     * Moves the landscape-change listener onto the info of the newly resolved id, so later
     * landscape edits follow the new location. For home, the task carries the option landscape,
     * which may be null.
     */
    public void atomicSelectLocation (String locationId, boolean showWaitScreen) {
		if (locationId == null) {
			D.severe("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (mySelectLocationTask != null) {
			D.severe("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
		}

		if (myLocationInfo != null) {
			myLocationInfo.onChange.remove(onLocationInfoChange);
		}

		String id = Host.geti().getModel().getLocationManager().resolveId(locationId);
		LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
		myLocationInfo = locationInfo;
		locationInfo.onChange.add(onLocationInfoChange);

		WallpaperView view = myEngine.getView();
		SelectLocationTask task = new SelectLocationTask(view.screen.yostage, locationId);
		// Home location takes the landscape selected in the wallpaper options
		if (Location.ID_HOME.equals(locationId)) {
			String landscapeId = OptionsWallpaper.getSelectedLandscape();
			task.setLandscapeId(landscapeId);
		}

		WaitScreenController controller = myViewController.getWaitScreenController();
		controller.addTask(task, showWaitScreen);

		// The field is replaced after the cancel. onLocationSelectFinish clears the field only
		// when the finishing task is the current one, so a late finish of a replaced task cannot
		// clear its successor.
		if (mySelectLocationTask != null) {
			mySelectLocationTask.cancel();
		}
		mySelectLocationTask = task;
		task.onFinishCallback = new onLocationSelectFinish();
	}

	/**
	 * A request for the landscape already loading is dropped. A different pending load is logged
	 * and cancelled. If the stage already shows the requested landscape, nothing more happens.
	 * Example: "A" pending, "B" requested, stage shows "B", so A is cancelled and nothing is
	 * loaded.
	 */
	public void atomicSelectLandscape (String landscapeString, boolean showWaitScreen) {
		if (landscapeString == null) {
			D.severeStackTrace("atomicSelectLandscape(), landscapeString=null, skipped");
			return;
		}

		if (myLandscapeLoadTask != null) {
			if (RsUtil.equal(myLandscapeLoadTask.landscapeString, landscapeString)) {
				return;
			}

			String error = "WallpaperController.atomicSelectLandscape() myLandscapeLoadTask is running, task.landscapeString=" + myLandscapeLoadTask.landscapeString + ", requested landscapeString=" + landscapeString;
			D.severeStackTrace(error);
		}

		if (myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}

		YoStage yostage = myEngine.getView().screen.yostage;
		if (yostage.getLandscape() != null && RsUtil.equal(yostage.getLandscape().info.getId(), landscapeString)) {
			return;
		}

		LandscapeLoadTask task = Host.geti().createLandscapeLoadTask(yostage, landscapeString);
		myLandscapeLoadTask = task;
		task.onFinishCallback = onLandscapeSelectionLoadFinish;
		task.start();

		{
			// The load is attached to the wait screen only if one is already running, so a
			// landscape change alone never opens a wait screen.
			WaitScreenController controller = myViewController.getWaitScreenController();
			if (controller.isRunning()) {
				controller.addTask(task, showWaitScreen);
			}
		}
	}

	public WallpaperViewController getViewController() {
		return myViewController;
	}

	public Wallpaper.Engine getEngine() {
		return myEngine;
	}
	
	public AccelerometerController getAccelerometerController() {
		return myAccelerometerController;
	}

	/**
	 * Clears the pending-task field when it still refers to this task, and after a successful
	 * selection flushes the GL thread's deferred work.
	 */
	class onLocationSelectFinish implements Task.OnFinishListener {
		@Override
		public void onFinish(TaskEvent event) {
			SelectLocationTask task = (SelectLocationTask)event.getTask();
			if (task == mySelectLocationTask) {
				mySelectLocationTask = null;
			}
			if (task.isCancelled() || task.getError() != null) {
				return;
			}
			myEngine.glThreadController.getDeferrer().apply();
		}
	}


}
