/*
 * Runs one app instance from launch to disposal. preload() attaches the GL surface view built by
 * onCreate() and starts a composite task that waits for the surface, a launch location, the launch
 * landscape, host data and textures. afterPreload() then starts the scene and fades the wait
 * screen out. Work hops between the main thread and the GL thread, whose controller exists only
 * after the surface is created. Queued runnables check myIsDisposing because dispose() nulls
 * shared fields. After launch it switches locations and landscapes through the wait screen
 * controller and reacts to lifecycle, license, option, shake and timer events.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.UiManager;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.pixi.TextureManager;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.RunnableTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.activity.AppActivity;
import yo.app.activity.ScreenshotController;
import yo.app.model.AppModel;
import yo.app.videoCapture.DaySwipeScript;
import yo.app.view.AppController;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.AppMomentController;
import yo.app.view.AppView;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.host.Host;
import yo.host.HostPreloadTask;
import yo.host.UiPreloadTask;
import yo.host.controller.AccelerometerController;
import yo.host.controller.SelectLocationTask;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.view.WaitScreenController;
import yo.host.view.YoStageController;
import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.tv.TvFragment;

@SuppressLint("RtlHardcoded")
public class App {
	public static final long RESET_TO_HOME_TIMEOUT_MS = 120000L;
	private static final long RESET_TO_LIVE_TIMEOUT_MS = 60000L;
	/**
	 * When true, updateWeather also starts a runnable that reloads the current weather on the GL
	 * thread and reschedules itself every 5000 ms.
	 */
	public static boolean DEBUG_AUTO_RELOAD = false;
	private AccelerometerController myAccelerometerController;
	private YoLibrary myYoLib;
	private YoStage myYoStage;
	private AppModel myModel;
	/**
	 * Dispatched on the main thread once the renderer runs its afterDrawCalls after
	 * glOnUiPreloadFinish has switched the wait screen to its progress page.
	 */
	public Signal onAfterLaunchWaitScreenShown = new Signal();
	/**
	 * Dispatched on the main thread from start(), after the accelerometer is set up and before
	 * options are reflected and subscribed.
	 */
	public Signal onAfterStart = new Signal();
	/**
	 * The launch landscape load started by preloadLandscape. It is separate from
	 * myLandscapeLoadTask, which tracks later selections and is cancelled when a newer one
	 * replaces it.
	 */
	public LandscapeLoadTask landscapeLoadTask;
	
	/**
	 * Set only when addTexturesToPreloadTask queues the tutorial atlas; dispose() frees the loaded
	 * atlas.
	 */
	public TextureAtlasLoadTask tutorialAtlasTask;
	private AppMomentController myMomentController;
	/**
	 * Composite of every launch dependency. It is non-null from preload() until afterPreload() or
	 * dispose(), and tasks are added to it while it is already running.
	 */
	private CompositeTask myPreloadTask;
	/**
	 * Launch location, set on the main thread by onLocationKnown and read on the GL thread by
	 * glOnLocationKnown and preloadLandscape.
	 */
	private String myLaunchLocationId;
	private RsSoundManager mySoundManager;
	/**
	 * The location switch in flight. A newer switch cancels it, and
	 * atomicResolveSelectedLocationAndLandscape compares against its target instead of the current
	 * location while it runs.
	 */
	private SelectLocationTask mySelectLocationTask;
	private LandscapeLoadTask myLandscapeLoadTask;
	private UiPreloadTask myUiPreloadTask;
	protected Context myContext;
	protected AppActivity myAppActivity;
	protected TvFragment myTvFragment;
	private AppController myController;
	/**
	 * Creation time, used only to log how long launch took when start() runs.
	 */
	private long myStartMs;
	private AppView myView;
	public AbstractGLThreadController glThreadController;
	private Timer myResetToLiveTimer;
	private Timer myResetToHomeTimer;
	/**
	 * Created only on API 23 and later. It holds the geo auto-detect composite open until the
	 * permission request reports back.
	 */
	private ManualTask myFirstLocationPermissionTask;
	public String inputLocationId;
	private DaySwipeScript myDaySwipeScript;
	/**
	 * Manual task that keeps the preload open until the launch landscape load has finished; it is
	 * completed on the main thread.
	 */
	private ManualTask myLoadLandscapeWatcherTask;
	private Runnable myDebugAutoUpdateRunnable;
    private ScreenshotController myScreenshotController;
    /**
     * Keeps the preload open until the GL surface exists and the texture tasks are queued. It is
     * set to null once done, which also lets a repeated surface callback be detected.
     */
    private Task mySurfaceCreatedTask;


	 /**
	  * A cancelled preload, for example one cancelled by dispose(), stops here; otherwise
	  * afterPreload runs on the GL thread.
	  */
	 private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {

		@Override
		public void onFinish(TaskEvent e) {
			if(e.getTask().isCancelled()) return;
			// such design, because textures need GL thread to load
			glThreadController.queueEvent(new Runnable() {
				public void run() {
					if (myIsDisposing) {
						return;
					}

					afterPreload();
				}
			});
		}
	};
	private EventListener onGLSurfaceCreated = new EventListener() {

		@Override
		public void onEvent(Event e) {
			
			// Removed at once so later surface events do not rebuild the model; the null check
			// below still catches a call that arrives anyway.
			myView.glView.onSurfaceCreated.remove(onGLSurfaceCreated);

	        if (mySurfaceCreatedTask == null) {
	            D.severe("App.onGLSurfaceCreated() called for the second time");
	            return;
            }

			// Once this is set, main-thread code such as onLocationKnown can queue work on the GL
			// thread.
			glThreadController = myView.glView.getThreadController();
			// There is only one model per App; a second creation is treated as a fatal state
			// error.
			if (myModel != null) throw new RuntimeException("myModel is already created");
			myModel = new AppModel();
			myModel.getMomentModel().day.setDebugSeasonId(Host.geti().debugSeasonId);
			myModel.getMomentModel().weatherController.setDebugWeather(Host.geti().debugWeather);

            myModel.setWeatherAutoUpdate(true);

	        myMomentController = new AppMomentController(App.this);
			// The library instance is tied to the GL thread, so YoLibrary.getThreadInstance() is
			// read only from GL-thread code such as afterPreload and glOnUiPreloadFinish.
			myYoLib = YoLibrary.instantiate(Thread.currentThread());

			UiManager uiManager = myView.getStage().getUiManager();

            int dpiId = DeviceProfile.suggestUiDpiId();

            // Example: a dpi scale of 2.0 on a display 1080 pixels high gives 720 * 2.0 = 1440,
            // which is above 540, so dpiId drops by one. Only one step is taken, even if the lower
            // dpi still exceeds the limit.
            if (DeviceProfile.isTv) {
                float dpiScale = DeviceProfile.getScaleForDpiId(dpiId);
                float height =DeviceProfile. getDisplayHeight();
                final int originHudHeight = 720;
                D.p("dpiScale=" + dpiScale + ", displayHeight="+height+", originHudHeight * dpiScale=" + originHudHeight * dpiScale +  ", displayHeight / 2 = " + height / 2);
                if (originHudHeight * dpiScale > height / 2) {
                    // HUD would take more than half of the display height, use a lower dpi
                    dpiId--;
                }
            }

            // The final id goes both to the global DeviceProfile and to this stage's UI manager.
            DeviceProfile.uiDpiId = dpiId;
            uiManager.setDpi(dpiId);

			// The launch wait screen is added to the stage and started before the YoStage is
			// created, while the loading goes on.
			WaitScreenController waitScreenController = new WaitScreenController(App.this.getView().getRenderer());
            waitScreenController.name = "WaitScreenController.App";
            myController.setWaitScreenController(waitScreenController);
			
			WaitScreen wait = waitScreenController.getView();
			Stage stage = App.this.getView().getStage();
            stage.name = "App stage";
			stage.addChild(wait);
			wait.setVisible(true);
			myView.waitScreen = wait;

			waitScreenController.start();

			myYoStage = YoStageController.create("YoStage App", myModel.getMomentModel(), stage.renderer, getSoundManager());
			// The stage model gets the role set through setRole. Parallax is off on TV.
			myYoStage.getStageModel().appRole = myRole;
            myYoStage.setParallaxEnabled(!DeviceProfile.isTv);
			// made here, so the core texture tasks run on the GL thread (see addTexturesToPreloadTask)
			myYoStage.getCoreTextures().requestLoadTask();
			stage.setBackgroundColor(0x117EB1);
			
			// If the main thread learned the launch location before glThreadController existed,
			// onLocationKnown could not queue glOnLocationKnown, so it runs here instead.
			// glOnLocationKnown ignores a second call if both paths fire.
			if(myLaunchLocationId != null) glOnLocationKnown();

			// Texture tasks need the renderer built above and are added on the main thread, where
			// myPreloadTask is managed. done() is called only after they are added, so they join
			// the preload before the surface task is marked complete.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					// Checked again on the main thread, where the task is set to null after
					// done(), so a second queued runnable returns here.
					if (mySurfaceCreatedTask == null) {
			            D.severe("App.onGLSurfaceCreated() called for the second time");
			            return;
		            }

					if (myIsDisposing) {
						return;
					}
					addTexturesToPreloadTask();
					mySurfaceCreatedTask.done();
                    mySurfaceCreatedTask = null;
				}
				
			});
		}
	};

	/**
	 * On success the server's location id becomes the selected one. On error or cancellation the
	 * previously selected id is kept, and launch cannot continue if there is none.
	 */
	private EventListener onInputLocationInfoLoad = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)e.getTask();
			LocationManager locationManager = Host.geti().getModel().getLocationManager();
			task.onFinishSignal.remove(this);
			if(!task.isCancelled() && task.getError() == null) {
				String id = task.getInfo().getId();
				locationManager.setSelectedId(id);
				onLocationKnown(id);
			}
			else {
				String id = locationManager.getSelectedId();
				if(id == null) {
                    throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
                }
				onLocationKnown(id);
			}
		}
		
	};
    /**
     * A cancelled request goes to onFirstLocationKnown with its locationInfo as it is. Only an
     * empty result that was not cancelled adds the IP-based fallback task to the preload that is
     * still running.
     */
    EventListener onGeoLocationAutoDetectFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent)event;
            GeoLocationRequestTask task = (GeoLocationRequestTask)e.getTask();
            // no geo location (permission denied, timeout): the server's "auto" location
            if (task.locationInfo == null && !task.isCancelled()) myPreloadTask.add(createIpLocationAutoDetectTask(), true);
            else onFirstLocationKnown(task.locationInfo);
        }
    };
	/**
	 * Whatever the IP lookup holds is handed to onFirstLocationKnown, which records it and
	 * continues with the home location.
	 */
	EventListener onIpLocationAutoDetectFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)e.getTask();
			onFirstLocationKnown(task.getInfo());
		}
	};
	/**
	 * Ignored before the GL thread exists, or when the UI preload was cancelled or failed;
	 * otherwise the atlas and theme are set up on the GL thread.
	 */
	private Task.OnFinishListener onUiPreloadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent event) {
			if(glThreadController == null) return;
			Task task = event.getTask();
			if(task.isCancelled()) return;
			if(task.getError() != null) return;
			glThreadController.queueEvent(new Runnable() {
				public void run() {
					if (myIsDisposing) {
						return;
					}

					glOnUiPreloadFinish();
				}
			});
		}
	};
	/**
	 * Only deltas flagged as home trigger a re-resolve, and it runs without skipping the wait
	 * screen.
	 */
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (myIsDisposing) {
				return;
			}
			DeltaEvent ev = (DeltaEvent)event;
			LocationDelta ld = (LocationDelta)ev.delta;
			boolean very = ld.home;
			if(!very) return;
			atomicResolveSelectedLocationAndLandscape(false);
			
		}
	};
	private boolean myIsPreloading = false;
	private EventListener onOptionsChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			reflectOptions();
		}
	};

	/**
	 * Mirrors the parallax option. It is called once from start() and again on every Options
	 * change.
	 */
	private void reflectOptions() {
		myAccelerometerController.setParallaxEnabled(OptionsGeneral.isParallaxEnabled());
	}
	
	/**
	 * Runs when the wait screen fade-out started in start() ends. The cancel flag is ignored, so
	 * afterFadeIn runs whether or not the fade completed.
	 */
	private WaitScreen.FinishCallback onScreenFadeIn = new WaitScreen.FinishCallback() {
		
		@Override
		public void onFinish(boolean isCanceled) {
			afterFadeIn();
		}
	};
	
	private EventListener onLicenseChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (myIsDisposing) {
				return;
			}

			onLicenseChange();
		}
	};
	
	/**
	 * The field is cleared only if no newer switch has replaced it. A successful switch stores the
	 * task's abstract id as the selected location, applies it, marks options dirty and flushes the
	 * GL thread's deferred work.
	 */
	private Task.OnFinishListener onLocationSelectFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent event) {
			SelectLocationTask task = (SelectLocationTask)event.getTask();
			if(task == mySelectLocationTask) mySelectLocationTask = null;
			if(task.isCancelled() || task.getError() != null) return;
			String id = task.getAbstractId();
			
			HostModel model = Host.geti().getModel();
			model.getLocationManager().setSelectedId(id);
			model.getLocationManager().apply();
			Options.geti().invalidate();
			
			glThreadController.getDeferrer().apply();
		}
	};
	private boolean myIsGlOnLocationKnownCalled = false;
	/**
	 * The field is cleared before the cancel check. A missing yostage means the view has been
	 * disposed, so the loaded landscape is dropped.
	 */
	private Task.OnFinishListener onLandscapeSelectionLoadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent event) {
			LandscapeLoadTask task = (LandscapeLoadTask) event.getTask();
			myLandscapeLoadTask = null;
			if(task.isCancelled()) {
				return;
			}

			Landscape info = task.landscape;
			YoStage stage = getView().screen.yostage;

			if (stage == null) {
				D.severe("AppController.onLandscapeSelectionLoadFinish(), yostage is null, that means AppView disposed, skipped");
				return;
			}
			
			stage.selectLandscape(info);
			glThreadController.getDeferrer().apply();
		}
	};
	
	/**
	 * The effect runs on the GL thread only when the fun option is on and the clouds value is one
	 * of the three listed; other skies do nothing.
	 */
	private EventListener onShake = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			D.p("onShake()");
			glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (!OptionsGeneral.isFunEnabled()) {
						return;
					}
					AppModel model = getModel();
					YoStage stage = getView().screen.yostage;
					Weather weather = model.getMomentModel().weather;
					Landscape landscape = stage.getLandscape();
					String clouds = weather.sky.clouds.getValue();
					
					boolean partlyClouds =
							RsUtil.equal(clouds, "fair") ||
							RsUtil.equal(clouds, "partlyCloudy") ||
							RsUtil.equal(clouds, "mostlyCloudy");
					
					if (partlyClouds) {
						landscape.specialEvent("amelie");
					}
				}
			});
		}
	};
	private boolean myIsDisposing = false;
	/**
	 * Runs once the inactivity timer fires and returns the moment to live time on the GL thread.
	 * Nothing happens after glThreadController is gone.
	 */
	private EventListener onResetToLiveTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if(glThreadController != null) glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					myMomentController.goLive();
				}
			});
		}
	};
	/**
	 * On the GL thread it switches back to the home location, showing the wait screen.
	 */
	private EventListener onResetToHomeTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if(glThreadController != null) glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					atomicSelectLocation(Location.ID_HOME, false);
				}
			});
		}
	};

	/**
	 * Each change to system UI visibility invalidates the screen on the GL thread.
	 */
	private EventListener onSystemUiVisibilityChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (myIsDisposing) {
				return;
			}

			glThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					getView().screen.invalidate();
				}
			});
		}
	};
	/**
	 * Lifecycle signals, each dispatched from onStart, onStop, onResume or onPause right after the
	 * matching flag changes.
	 */
	public Signal onStartSignal = new Signal();
	public Signal onStopSignal = new Signal();
	public Signal onResumeSignal = new Signal();
	public Signal onPauseSignal = new Signal();
	/**
	 * The app starts stopped and paused; onStart and onResume clear these flags.
	 */
	protected boolean myIsStopped = true;
	protected boolean myIsPaused = true;
	public Signal onNativeUiOpen = new Signal();
	public Signal onNativeUiClose = new Signal();
	public Signal onAdTapped = new Signal();
	/**
	 * Defaults to 1. Role 3 makes getActivity use the TV fragment and allows IP auto-detection.
	 * Role 2 resets an existing selection to home in preload().
	 */
	private int myRole = 1;
	protected boolean myIsNativeUiOpen = false;

	/**
	 * Builds only the objects that don't need GL. The model, library and stage wait for the GL
	 * surface in onGLSurfaceCreated.
	 */
	public App(Context context) {
		myContext = context;
		myStartMs = System.currentTimeMillis();
		myView = new AppView(this);
		myController = new AppController(this);

		myAccelerometerController = new AccelerometerController();

		// The timers are created once and run only after startResetToLiveTimer or
		// startResetToHomeTimer; startContent stops both.
		myResetToLiveTimer = new Timer(RESET_TO_LIVE_TIMEOUT_MS, 1);
		myResetToLiveTimer.onTick.add(onResetToLiveTick);
		myResetToHomeTimer = new Timer(RESET_TO_LIVE_TIMEOUT_MS, 1);
		myResetToHomeTimer.onTick.add(onResetToHomeTick);

        mySoundManager = new RsSoundManager(myContext, "sound");
	}

	/**
	 * The flag is set first so queued runnables that check it return before touching the fields
	 * nulled below. The GL controller is marked as disposing first and disposed last, after the
	 * model used on its thread.
	 */
	public void dispose() {
		myIsDisposing = true;
		if(glThreadController != null) glThreadController.setDisposing(true);
		if(myPreloadTask != null) {
			myPreloadTask.cancel();
			myPreloadTask = null;
		}
		Options.geti().onChange.remove(onOptionsChange);
		
		myResetToLiveTimer.onTick.remove(onResetToLiveTick);
		myResetToLiveTimer.stop();
		myResetToLiveTimer = null;
		
		myResetToHomeTimer.onTick.remove(onResetToHomeTick);
		myResetToHomeTimer.stop();
		myResetToHomeTimer = null;
		
		if(mySelectLocationTask != null) {
			mySelectLocationTask.cancel();
			mySelectLocationTask = null;
		}
		if(myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}
		
		myAccelerometerController.onShake.remove(onShake);
		myAccelerometerController.setPlay(false);
		myAccelerometerController = null;
		
		Host.geti().getModel().getLicenseManager().onChange.remove(onLicenseChange);
		
		if(myController != null) myController.dispose();

		mySoundManager.dispose();
        mySoundManager = null;

		if(getView().getStage() != null) {
			UiManager uiManager = getView().getStage().getUiManager();
			if(uiManager.theme != null) {
				uiManager.theme.dispose();
				uiManager.theme = null;
			}
		}
		
		if(tutorialAtlasTask !=null ) {
			TextureAtlas atlas = tutorialAtlasTask.getAtlas();
			if(atlas != null) atlas.dispose();
			tutorialAtlasTask = null;
		}
		

		if(myYoLib != null) {
			myYoLib.dispose(); 
			myYoLib = null;
		}

		myView.waitScreen = null;
		myView.dispose();
		myView = null;

		if (myYoStage != null) {
			myYoStage = null;
		}

		
		// The model and the moment controller are both created in onGLSurfaceCreated, so both are
		// released here only if the surface was created.
		if(myModel != null) {
			myModel.getLocation().onChange.remove(onLocationChange);

			myMomentController.dispose();
			myMomentController = null;

			myModel.dispose();
			myModel = null;
		}
		myController = null;
		if(glThreadController != null) {
			glThreadController.dispose();
			glThreadController = null;
		}
		
	}

	/**
	 * Must run before preload(), which attaches the surface view built here. The banner starts
	 * only for free builds that have an activity, and not on TV or while screen shooting.
	 */
	public void onCreate() {

		AppGLSurfaceView glSurface = new AppGLSurfaceView(App.this);
		myView.glView = glSurface;
            if (HostModel.isFree() && getActivity() != null) {
                if (!DeviceProfile.isTv && !D.SCREEN_SHOOTING) {
                    myController.startBannerController();
                }
            }
	}
	
	/**
	 * Builds the launch composite from three parts: the surface task, one location path and the
	 * host preload if it is unfinished. The location path is the known selection, a server lookup
	 * of inputLocationId, or auto-detection. Later steps add texture and landscape tasks to the
	 * composite while it runs.
	 */
	public void preload(ViewGroup container) {
		myIsPreloading = true;
		AppGLSurfaceView glSurface = myView.glView;
		container.addView(glSurface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mySurfaceCreatedTask = new ManualTask();
        mySurfaceCreatedTask.setName("Surface Created");
        mySurfaceCreatedTask.start();

		glSurface.onSurfaceCreated.add(onGLSurfaceCreated);

		if (D.debug) {
			glSurface.renderer.setDebugSoundManager(mySoundManager);
			glSurface.setDebugFlags(3);
		}

		myPreloadTask = new CompositeTask();
		myPreloadTask.setName("AppActivity.preload task");
        if (mySurfaceCreatedTask != null) {
		    myPreloadTask.add(mySurfaceCreatedTask);
        }

		LocationManager lm = Host.geti().getModel().getLocationManager();
        // In role 2 an existing selection is reset to the home location before launch.
        if (lm.getSelectedId() != null && RsUtil.equal(myRole, 2)) {
            lm.setSelectedId(Location.ID_HOME);
        }

		String selectedId = lm.getSelectedId();
		if(selectedId != null) {
            if(inputLocationId == null) {
                onLocationKnown(selectedId);
            }
            else {
                // an input location id is given, use it rather than the selected location
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(inputLocationId);
                Task task = new ServerLocationInfoLoadTask(request);
                task.onFinishSignal.add(onInputLocationInfoLoad);
                myPreloadTask.add(task, true);
            }
		}
		else {

			// A null detector means detection is not possible; the first location is recorded as
			// null and launch goes on with home.
			Task locationAutoDetectTask = createLocationAutoDetectTask();
			if (locationAutoDetectTask == null) {
				onFirstLocationKnown(null);
			}
			else {
				myPreloadTask.add(locationAutoDetectTask, true);
			}
		}

		HostPreloadTask hostPreloadTask = Host.geti().getPreloadTask();
		if(!hostPreloadTask.isFinished()) myPreloadTask.add(hostPreloadTask);

        myPreloadTask.onFinishCallback = onPreloadFinish;
        myPreloadTask.start();
	}

    /**
     * On TV the fragment asks for the permission; elsewhere the activity does. Without an activity
     * the callback runs at once with false.
     */
    public void atomicRequestLocationPermission(PermissionCallback callback) {
        if (DeviceProfile.isTv) {
            getTvFragment().atomicRequestLocationPermission(callback);
        }
        else if (getAppActivity() != null) {
            getAppActivity().atomicRequestLocationPermission(callback);
        }
        else {
            // a dream (or its test window) has no activity to ask in: the request runs with what is granted
            callback.onResult(false);
        }
    }

    /**
     * Routes the request to the TV fragment on TV devices and to the activity otherwise.
     */
    public void requestExternalStoragePermission(PermissionCallback callback) {
        if (DeviceProfile.isTv) {
            getTvFragment().requestExternalStoragePermission(callback);
        }
        else {
            getAppActivity().requestExternalStoragePermission(callback);
        }
    }

	/**
	 * Runs on the GL thread. The composite is disposed in every case. Unless the preload was
	 * cancelled, the required assets are checked, the license is reflected and watched, and
	 * start() begins the scene.
	 */
	private void afterPreload() {
		if(myIsDisposing) return;
		myIsPreloading = false;
		
		boolean cancelled = myPreloadTask.isCancelled();
		myPreloadTask.onFinishCallback = null;
		myPreloadTask.dispose();
		myPreloadTask = null;
		if(!cancelled) {
            // onStop skips stopContent while preloading, so a stop that arrived during preload is
            // applied here.
            if (myIsStopped) {
                stopContent();
            }

			myView.afterPreload(myYoStage);
			BaseTextureLoadTask task =	myYoStage.getCoreTextures().overcastTextureTask;
			// Launch cannot go on without the overcast texture or the UI atlas; a missing one is
			// fatal.
			if(task.getTexture() == null) {
				throw new RuntimeException("Overcast texture missing, error=" + task.getError());
			}

			if(YoLibrary.getThreadInstance().uiAtlas == null) {
				throw new RuntimeException("YoLibrary.uiAtlas is null");
			}
			HostModel model = Host.geti().getModel();
			reflectLicense();
			model.getLicenseManager().onChange.add(onLicenseChange);

			myController.afterPreload();
			start();
		}
	}

	/**
	 * Runs on the main thread once the renderer exists. The tutorial atlas is queued only off TV,
	 * and only in beta or while any tutorial or HUD-swipe step is still undone. The core textures
	 * are added wrapped in a ThreadSwitchTask.
	 */
	private void addTexturesToPreloadTask() {
		PixiRenderer renderer = getView().getRenderer();
		if(renderer == null) throw new RuntimeException("PixiRenderer is null"); 
		
		myUiPreloadTask = new UiPreloadTask(renderer);
		// A UI preload that has already finished is neither added nor given the callback.
		if(!myUiPreloadTask.isFinished()) {
			myUiPreloadTask.onFinishCallback = onUiPreloadFinish;
			myPreloadTask.add(myUiPreloadTask);
		}

        // the tutorial atlas is not loaded on TV
        if (!DeviceProfile.isTv && (!OptionsGeneral.isTutorialComplete() || !OptionsGeneral.isTutorialInspectorComplete() || !OptionsGeneral.wasHudSwipedUp() || !OptionsGeneral.wasHudSwipedDown() || D.beta)) {
			TextureAtlasLoadTask textureTask = new TextureAtlasLoadTask(renderer, "tutorial");
			textureTask.filtering = 1;
			tutorialAtlasTask = textureTask;
			myPreloadTask.add(textureTask);
		}

		myPreloadTask.add(new ThreadSwitchTask(myYoStage.getCoreTextures().requestLoadTask()));
	}

	/**
	 * Geo detection needs Play services, enabled location services and a geo monitor. Without them
	 * only role 3 falls back to the server's IP lookup; other roles get null.
	 */
	private Task createLocationAutoDetectTask() {
		LocationManager location = Host.geti().getModel().getLocationManager();
		GeoLocationMonitor geoLocationMonitor = location.getGeoLocationMonitor();

		boolean detectByGeo = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && RsAndroidUtil.isLocationServicesEnabled(getContext()) && geoLocationMonitor != null;

		Task task;
		if (detectByGeo) {
			task = createGeoLocationAutoDetectTask();
		}
		else if (myRole == 3){
			task = createIpLocationAutoDetectTask();
		}
		else {
			task = null;
		}


        return task;
	}

    /**
     * On API 23 and later a manual permission task comes first. The permission callback finishes
     * it whatever the answer, so the 10000 ms geo request runs after it either way. The task is
     * started before the request because the callback can fire at once when there is no activity.
     */
    private Task createGeoLocationAutoDetectTask() {

		CompositeTask task = new CompositeTask();
		task.setName("GeoLocation auto-detect composite");

        if (Build.VERSION.SDK_INT >= 23) {
			myFirstLocationPermissionTask = new ManualTask();
			task.add(myFirstLocationPermissionTask);
        }

		HostModel model = Host.geti().getModel();
		LocationManager location = model.getLocationManager();

		GeoLocationMonitor geoLocationMonitor = location.getGeoLocationMonitor();
		if (geoLocationMonitor == null) {
			throw new RuntimeException("locationMonitor is null");
		}
		GeoLocationRequestTask t = new GeoLocationRequestTask(geoLocationMonitor);
		t.onFinishSignal.add(onGeoLocationAutoDetectFinish);
		t.timeoutMs = 10000;
		task.add(t, false, "successive");

        if (Build.VERSION.SDK_INT >= 23) {
			myFirstLocationPermissionTask.start();
			atomicRequestLocationPermission(new PermissionCallback() {
				@Override
				public void onResult(boolean success) {
					myFirstLocationPermissionTask.done();
                }
            });

        }

        return task;
    }

	private Task createIpLocationAutoDetectTask() {
        ServerLocationInfoRequest sRequest = new ServerLocationInfoRequest("auto");
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(sRequest);
        task.onFinishSignal.add(onIpLocationAutoDetectFinish);
		
		return task;
	}

	/**
	 * Records the detected location, or null, as the first one. It then sends two analytics
	 * events: whether a home location now exists, and whether geo location could be used. Launch
	 * continues with the home id.
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		LocationManager lm2 = Host.geti().getModel().getLocationManager();
		lm2.addFirstAutoDetectedLocation(info);
		lm2.apply();

		Tracker tracker = Host.geti().getTracker();

		String locationFound = lm2.getHomeId() != null ? "yes" : "no";
		tracker.send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("autoDetection").setLabel(locationFound).build());

		boolean isLocationServiceEnabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && RsAndroidUtil.isLocationServicesEnabled(getContext());
		boolean isLocationPermissionOk = isLocationServiceEnabled;
		// Geo location counts as usable only with Play services and location services on, and on
		// API 23 and later a granted fine-location permission. For example, services on but
		// permission denied gives the label no.
		if (isLocationServiceEnabled && Build.VERSION.SDK_INT >= 23) {
			if (myContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				isLocationPermissionOk = false;
			}
		}
		String geoLocationFlag = isLocationPermissionOk ? "yes" : "no";

		tracker.send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("geoLocation").setLabel(geoLocationFlag).build());

		Options.geti().invalidate();
		onLocationKnown(Location.ID_HOME);
	}
	
	/**
	 * Adds a watcher task so the preload cannot finish before the launch landscape loads. If the
	 * GL thread is not known yet, onGLSurfaceCreated runs glOnLocationKnown later using
	 * myLaunchLocationId.
	 */
	private void onLocationKnown(String locationId) {
		myLaunchLocationId = locationId;

        myLoadLandscapeWatcherTask = new ManualTask();
        myLoadLandscapeWatcherTask.setName("Load Landscape");
        myPreloadTask.add(myLoadLandscapeWatcherTask);
        myLoadLandscapeWatcherTask.start();

        if (glThreadController != null) {
			glThreadController.queueEvent(new Runnable() {
			
				@Override
				public void run() {
					if (myIsDisposing) {
						return;
					}
					glOnLocationKnown();
				}
			});
		}
	}
	
	/**
	 * Runs on the GL thread once per App. The flag turns a second call, possible when both the
	 * queued event and onGLSurfaceCreated fire, into a logged error.
	 */
	private void glOnLocationKnown() {
		if(myIsGlOnLocationKnownCalled) {
			D.severeStackTrace("glOnLocationKnown() is already called");
			return;
		}
		myIsGlOnLocationKnownCalled = true;
		Location location = myModel.getLocation();
		location.setLocationId(myLaunchLocationId);
		
		preloadLandscape();
	}
	
	/**
	 * Runs on the GL thread once the UI atlas has loaded. The atlas goes to the thread's library
	 * and font atlas before the task is released. A theme is then built, and its font styles go to
	 * the stage and the wait screen.
	 */
	private void glOnUiPreloadFinish() {
		if (myIsDisposing) {
			return;
		}
		WaitScreen wait = getView().waitScreen;
		if(!myUiPreloadTask.isCancelled()) {
			YoLibrary.getThreadInstance().uiAtlas = myUiPreloadTask.getAtlas();
            // share the ui atlas textures with the font atlas
            PixiRenderer r = getView().getRenderer();
            TextureManager tm = r.getTextureManager();
            TextureAtlas atlas = myUiPreloadTask.getAtlas();
            Stage.getThreadInstance().getFontAtlas().setup(tm, atlas);

			if (D.debug) {
			}
			myUiPreloadTask.release();


			myUiPreloadTask = null;
			
			UiManager uiManager = getView().getStage().getUiManager();
			YoTheme theme = new YoTheme(uiManager);
			uiManager.theme = theme;
			
			myYoStage.mediumFontStyle = theme.getMediumFontStyle();
			myYoStage.smallFontStyle = theme.getSmallFontStyle();
			
			wait.mediumFontStyle = theme.getMediumFontStyle();
			wait.smallFontStyle = theme.getSmallFontStyle();
			wait.temperatureFontStyle = theme.getTemperatureFontStyle();

			// The switch to the progress page and the cleared background come after the wait
			// screen has received its font styles.
			wait.setPage(wait.requestProgressPage());
			getView().getStage().setBackgroundColor(0);

            PixiRenderer renderer = getView().getRenderer();
			// The signal is sent through the renderer's afterDrawCalls and then to the main
			// thread, so it follows a render pass made after this setup.
			renderer.afterDrawCalls.add(new Runnable() {

				@Override
				public void run() {
					RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							if (myIsDisposing) {
								return;
							}
							onAfterLaunchWaitScreenShown.dispatch(null);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Loads the launch landscape outside the wait screen controller. Its finish completes the
	 * watcher on the main thread even when the load was cancelled or failed, which releases the
	 * preload.
	 */
	private void preloadLandscape() {
		LandscapeLoadTask task = Host.geti().createLandscapeLoadTaskForLocation(myYoStage, myLaunchLocationId);
		task.onFinishCallback = new Task.OnFinishListener() {
			public void onFinish(TaskEvent e) {
                RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                    public void run() {
						if (myIsDisposing) {
							return;
						}

						myLoadLandscapeWatcherTask.done();
						myLoadLandscapeWatcherTask = null;
                    }
                });
			}
		};

		landscapeLoadTask = task;
		task.start();
		ProgressWaitPage progressPage = getView().waitScreen.getProgressPage();
		if(progressPage != null) progressPage.setLocationId(myLaunchLocationId);
		
	}
	
	/**
	 * Runs on the GL thread from afterPreload. It flushes deferred work and starts watching
	 * location changes. Then, on the main thread, it sets up the accelerometer, onAfterStart and
	 * options, and schedules the wait screen fade-out.
	 */
	private void start() {
		RsThreadManager.getCurrentThreadController().getDeferrer().apply();
        
		D.p("AppController.start(), ms=" + (System.currentTimeMillis() - myStartMs));
		getModel().getLocation().onChange.add(onLocationChange);

		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (myIsDisposing) {
					return;
				}

				myAccelerometerController.setPlay(true);
				myAccelerometerController.onShake.add(onShake);
				myAccelerometerController.setParallaxEnabled(OptionsGeneral.isParallaxEnabled());
				
				App.this.onAfterStart.dispatch(null);
				reflectOptions();
				Options.geti().onChange.add(onOptionsChange);

				// The fade-out runnable is registered from inside another afterDrawCalls runnable,
				// which delays the fade by one more pass of afterDrawCalls.
				final Runnable lastListener = new Runnable() {
					
					@Override
					public void run() {
						final Runnable innerLastListener = new Runnable() {
							
							@Override
							public void run() {
								if (myIsDisposing) {
									return;
								}
								WaitScreen wait = getView().waitScreen;
								if (!myIsDisposing) {
									wait.fadeOut(onScreenFadeIn);
								}
							}
						};
						
						getView().getRenderer().afterDrawCalls.add(innerLastListener);
					}
				};
				
				getView().getRenderer().afterDrawCalls.add(lastListener);
			}
		});
	}
	
	public boolean isPaused() {
		return myIsPaused;
	}

	public boolean isStopped() {
		return myIsStopped;
	}

	/**
	 * A repeated call is logged but still applied. Content restarts only after preload and before
	 * dispose; during preload, afterPreload reads myIsStopped instead.
	 */
	public void onStart() {
		D.p("App.onStart()");
		if (!myIsStopped) D.severe("App.onStart(), already started");
		myIsStopped = false;
		onStartSignal.dispatch(null);
		if (!myIsPreloading && !myIsDisposing) startContent();
	}

	public void onStop() {
		D.p("App.onStop()");
		if (myIsStopped) D.severe("App.onStop(), already stopped");
		myIsStopped = true;
		onStopSignal.dispatch(null);
		if (!myIsPreloading && !myIsDisposing) stopContent();
	}

	/**
	 * Only the flag and the signal change here; the GL view is resumed by startContent through
	 * onStart.
	 */
	public void onResume() {
		D.p("App.resume()");
		if (!myIsPaused) D.severe("App.resume(), already resumed");
		myIsPaused = false;
		onResumeSignal.dispatch(null);

	}

	public void onPause() {
		D.p("App.pause()");
		if (myIsPaused) D.severe("App.pause(), already paused");
		myIsPaused = true;
		onPauseSignal.dispatch(null);
	}
	
	/**
	 * Undoes stopContent. On the main thread it turns the accelerometer on, stops the inactivity
	 * timers and resumes the renderer and GL view. On the GL thread it releases sleep and turns
	 * weather auto-update back on.
	 */
	private void startContent() {
		myAccelerometerController.setPlay(true);
		stopResetToLiveTimer();
		stopResetToHomeTimer();

		getView().screen.stage.renderer.onAppPauseChange(false);
		getView().glView.onResume();

		glThreadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				if (myIsDisposing) {
					return;
				}
				myController.releaseSleep();
				myModel.setWeatherAutoUpdate(true);
			}
		});
	}
	
	/**
	 * The GL view is paused only after the GL thread has requested sleep and stopped weather
	 * updates. It is paused only if the app is still paused by then, so a resume in between leaves
	 * the view running.
	 */
	private void stopContent() {
		myAccelerometerController.setPlay(false);
		glThreadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				if (myIsDisposing) {
					return;
				}
				myController.requestSleep();
				myModel.setWeatherAutoUpdate(false);

				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						if (myIsDisposing || !myIsPaused) {
							return;
						}
						getView().glView.onPause();
						getView().screen.stage.renderer.onAppPauseChange(true);
					}
				});
			}
		});
	}
	
	public void handleTutorialFinish() {
	}

	/**
	 * Runs on the main thread. The interstitial starts only for free builds with an activity and
	 * not while screen shooting, then the activity is told the fade has ended.
	 */
	private void afterFadeIn() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (myIsDisposing) {
					return;
				}

				// interstitial is free only
                if (HostModel.isFree() && !D.SCREEN_SHOOTING && getActivity() != null) {
                    myController.startInterstitialController();
                }
				
				if (getAppActivity() != null) {
		 			getAppActivity().afterFadeIn();
		 		}
			}
		});
	}
	
	/**
	 * The license manager's limited day count is passed on to the weather controller.
	 */
	private void reflectLicense() {
		AppModel model = getModel();
		HostModel hmodel = Host.geti().getModel();
		model.getMomentModel().weatherController.setLimitedDaysCount(hmodel.getLicenseManager().getLimitedDaysCount());
	}

	/**
	 * Refreshes the license limit and any ad controllers at once, then invalidates the screen on
	 * the GL thread.
	 */
	private void onLicenseChange() {
		reflectLicense();
		BannerController c = myController.getBannerController();
		if(c != null) c.update();
        InterstitialController interstitialController = myController.getInterstitialController();
        if (interstitialController != null) {
            interstitialController.update();
        }

		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) {
					return;
				}
				getView().screen.invalidate();
			}
		});
	}
	
	/**
	 * Compares the selected id with the target of a running location switch, or with the current
	 * location if none is running. Example: selected B, current A, no switch running, so
	 * atomicSelectLocation(B) runs. If selected and current are both A, the landscape resolved for
	 * A is applied instead, which does nothing if it is already shown or loading.
	 */
	public void atomicResolveSelectedLocationAndLandscape(boolean instantLocationChange) {
		HostModel model2 = Host.geti().getModel();
		LocationManager locationManager = model2.getLocationManager();
		String selectedLocationId = locationManager.getSelectedId();
		if(selectedLocationId == null) {
			D.severe("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
			return;
		}
		
		Location location = getModel().getLocation();

		boolean isLocationChange = false;
		String currentLocationId = location.getLocationId();
		
		isLocationChange = !RsUtil.equal(selectedLocationId, mySelectLocationTask != null ? locationManager.resolveId(mySelectLocationTask.getAbstractId()) : currentLocationId);
		
		if(isLocationChange) {
			atomicSelectLocation(selectedLocationId, instantLocationChange);
		}
		else {
			String landscapeString = model2.getResolvedLandscapeStringForLocationId(selectedLocationId);

			atomicSelectLandscape(landscapeString, instantLocationChange);
		}
	}
	
	/**
	 * Analytics is sent before the checks, so skipped calls are counted too. The new
	 * SelectLocationTask goes to the wait screen controller and cancels any running switch;
	 * onLocationSelectFinish stores the result. The progress page shows the id only when
	 * LocationInfoCollection holds info for the resolved id.
	 */
	public void atomicSelectLocation(final String locationId, boolean skipLocationWaitScreen) {
		
	    Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLocation").build());
				
		if(locationId == null) {
			D.severe("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		String currentId = getModel().getLocation().getLocationId();

		if(RsUtil.equal(locationId, currentId)) {
			// the location we already have
			return;
		}
		
		InterstitialController interstitialController = myController.getInterstitialController();
        if (interstitialController!=null) {
            interstitialController.requestShow();
        }

		AppView appView = getView();
		YoStage yoStage = appView.screen.yostage;
		SelectLocationTask task = new SelectLocationTask(yoStage, locationId);
		WaitScreenController waitScreenController = myController.getWaitScreenController();
		waitScreenController.addTask(task, skipLocationWaitScreen);
		if(mySelectLocationTask != null) mySelectLocationTask.cancel();
		mySelectLocationTask = task;
		task.onFinishCallback = onLocationSelectFinish;
		
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String id = locationManager.resolveId(locationId);
		LocationInfoCollection locationInfos = LocationInfoCollection.geti();
		LocationInfo info = locationInfos.get(id);
		ProgressWaitPage page = appView.waitScreen.requestProgressPage();
		page.setLocationId(info == null ? null : locationId);
		
	}

	/**
	 * specified landscape is applied to current location
	 * @param landscapeString
	 * @param skipWaitScreen
	 */
	public void atomicSelectLandscapeToCurrentLocation(final String landscapeString, final boolean skipWaitScreen) {
		if (landscapeString == null) {
			return;
		}
		// The check and the update run later as a wait-screen task, so they use the location that
		// is current at that time. A landscape equal to the stored one changes nothing.
		WaitScreenController wsController = myController.getWaitScreenController();
		wsController.addTask(new RunnableTask(new Runnable() {
			@Override
			public void run() {
				Location location = myModel.getLocation();
				String locationId = location.getResolvedId();
				LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
				LocationInfo locationInfo = locationInfoCollection.get(locationId);
				if (RsUtil.equal(locationInfo.getLandscape(), landscapeString)) {
					return;
				}

				locationInfo.setLandscape(landscapeString);
				locationInfo.apply();
				Options.geti().invalidate();

				atomicSelectLandscape(landscapeString, skipWaitScreen);
			}
		}), skipWaitScreen);
	}

	/**
	 * Returns the new load task, or null when the string is null or equals the one that is loading
	 * or shown. Example: the stage shows x and nothing is loading; a request for x returns null, a
	 * request for y starts a task, and a later request for z cancels y.
	 */
	public Task atomicSelectLandscape(final String landscapeString, boolean skipWaitScreen) {

        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLandscape").build());
		if(landscapeString == null) {
			D.severeStackTrace("AppController.atomicSelectLandscape(), landscapeString=null, skipped");
			return null;
		}
		YoStage yoStage = getView().screen.yostage;
		String landscapeId = yoStage.getLandscape() != null ? yoStage.getLandscape().info.getId() : null;
		String lastLandscapeString = (myLandscapeLoadTask != null)?myLandscapeLoadTask.landscapeString:landscapeId;

		if(RsUtil.equal(lastLandscapeString, landscapeString)) {
			// the landscape is already selected or being loaded
			return null;
		}

		if(myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}
		final LandscapeLoadTask task = Host.geti().createLandscapeLoadTask(yoStage, landscapeString);
		myLandscapeLoadTask = task;

		InterstitialController interstitialController = myController.getInterstitialController();
        if (interstitialController!=null) {
            interstitialController.requestShow();
        }

        task.onFinishCallback = onLandscapeSelectionLoadFinish;
		WaitScreenController wsController = myController.getWaitScreenController();
		wsController.addTask(task, skipWaitScreen);

        return task;
	}

	public AppModel getModel() {
		return myModel;
	}

	/**
	 * Runs on the GL thread and forces a reload of current weather and forecast; a location
	 * without an id is fatal. The debug auto-reload runnable is created only once.
	 */
	public void updateWeather() {
		glThreadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				Location location = getModel().getLocation();

				String locationId = location.getLocationId();
				if(locationId == null) throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + myIsDisposing);

				final LocationWeather weather = location.weather;
				weather.current.reload(true);
				weather.forecast.reload(true);

				if(myDebugAutoUpdateRunnable == null && DEBUG_AUTO_RELOAD) {
					myDebugAutoUpdateRunnable = new Runnable() {
						@Override
						public void run() {
							weather.current.reload(true);
							glThreadController.postDelayed(this, 5000);
						}
					};

					myDebugAutoUpdateRunnable.run();
				}
			}
		});
	}

	public AppView getView() {
		return myView;
	}

	public Context getContext() {
		return myContext;
	}
	
	public void startResetToLiveTimer() {
		myResetToLiveTimer.reset();
		myResetToLiveTimer.start();
	}
	
	public void stopResetToLiveTimer() {
		myResetToLiveTimer.stop();
	}
	
	public void startResetToHomeTimer() {
		myResetToHomeTimer.reset();
		myResetToHomeTimer.start();
	}

	public void stopResetToHomeTimer() {
		myResetToHomeTimer.stop();
	}
	
	/**
	 * Toggles capture. The script is created and started on the first enable, and later calls only
	 * flip its play state.
	 */
	public void switchDaySwipeCaptureEnabled() {
		boolean start = myDaySwipeScript == null || !myDaySwipeScript.isPlay();
		if(start) {
			if(myDaySwipeScript == null) {
				myDaySwipeScript = new DaySwipeScript(this);
				myDaySwipeScript.start();
			}
			myDaySwipeScript.setPlay(true);
		}
		else if(myDaySwipeScript != null) {
			myDaySwipeScript.setPlay(false);
		}
		
	}
	
	
	public boolean isPreloading() {
		return myIsPreloading;
	}

	
	/**
	 * In role 3 the activity comes from the TV fragment; otherwise it is the app activity, which
	 * may be null.
	 */
	public Activity getActivity() {
        if (myRole == 3) {
            return myTvFragment.getActivity();
        }
		return myAppActivity;
    }

	/**
	 * Opens the unlimited store page.
	 */
	public void openYoWindowUnlimitedStorePage() {
		String url = HostModel.getUnlimitedStorePageUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		try {
			myContext.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
			myContext.startActivity(intent2);
		}
	}

    public void setRole(int role) {
        myRole = role;
    }

    public int getRole() {
        return myRole;
    }

	public boolean isNativeUiOpen() {
		return myIsNativeUiOpen;
	}

	/**
	 * Must be called on the main thread. The GL thread is asked to sleep while native UI is open,
	 * and afterNativeUiClosed releases it.
	 */
	public void beforeNativeUiOpen() {
		Thread currentThread = Thread.currentThread();
		Thread mainThread = RsSystemContext.geti().mainThreadController.getThread();
		if (currentThread != mainThread) {
			throw new RuntimeException("not main thread");
		}
		myIsNativeUiOpen = true;
		onNativeUiOpen.dispatch(null);

		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				getController().requestSleep();
			}
		});
	}

	/**
	 * A close without a matching open is logged but still handled.
	 */
	public void afterNativeUiClosed() {
		Thread currentThread = Thread.currentThread();
		Thread mainThread = RsSystemContext.geti().mainThreadController.getThread();
		if (currentThread != mainThread) {
			throw new RuntimeException("not main thread");
		}
		if (!myIsNativeUiOpen) {
			D.severeStackTrace("already closed");
		}
		myIsNativeUiOpen = false;
		onNativeUiClose.dispatch(null);

		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				getController().releaseSleep();
			}
		});
	}

	public ViewGroup getBannerContainer() {
		return null;
	}

	public TextView getBannerRemoveTextView() {
		return null;
	}


    public AppController getController() {
        return myController;
    }
    public AppActivity getAppActivity() {
        return myAppActivity;
    }
	
	public TvFragment getTvFragment() {
		return myTvFragment;
	}

	public AppMomentController getMomentController() {
		return myMomentController;
	}

	public AccelerometerController getAccelerometerController() {
		return myAccelerometerController;
	}

	public RsSoundManager getSoundManager() {
		return mySoundManager;
	}

	/**
	 * Created on first request and reused afterwards.
	 */
	public ScreenshotController requestScreenshotController() {
		if (myScreenshotController == null) {
			myScreenshotController = new ScreenshotController(this);
		}
		return myScreenshotController;
	}



}
