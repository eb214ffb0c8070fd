/*
 * Runs the live wallpaper as a GL wallpaper service, with one Engine per wallpaper instance. Work
 * moves between two threads: the renderer's surface event starts setup, preload runs on the main
 * thread controller, and each finished task queues the next stage on the GL thread through
 * glThreadController. myPreloadTask always holds the current composite, so onDestroy can cancel
 * whichever stage is running. Every queued step checks myIsDisposed, so nothing runs after
 * destruction has begun.
 */
package yo.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GLWallpaperService;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.GLWallpaperEngineThreadController;

import yo.host.Host;
import yo.host.HostPreloadTask;
import yo.host.UiPreloadTask;
import yo.host.view.WaitScreenController;
import yo.host.view.YoStageController;
import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.view.WallpaperTabletScreen;
import yo.wallpaper.view.WallpaperView;

/**
 * The live wallpaper: each engine shows the home location's landscape on its own GL stage.
 */
public class Wallpaper extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new Engine();
	}

	/**
	 * Once the surface exists the stage and wait screen are made, then the host preload and the home
	 * info load (main thread), the UI atlas and core textures, the home landscape; then the screen
	 * is made and WallpaperController takes over.
	 */
	public class Engine extends GLEngine {
		/**
		 * Queue for the GL thread; every step below that touches the stage or textures is posted
		 * through it.
		 */
		public AbstractGLThreadController glThreadController;
		public LandscapeLoadTask landscapeLoadTask;
		private WallpaperView myView;
		private WallpaperModel myModel;
		private WallpaperController myController;
		private RsSoundManager mySoundManager;
		private YoLibrary myYoLib;
		private YoStage myYoStage;
		private CompositeTask myPreloadTask;
		private UiPreloadTask myUiPreloadTask;
		/**
		 * Starts true: the engine counts as paused until its first onResume.
		 */
		private boolean myIsPause = true;
		/**
		 * Set first in onDestroy and read by the runnables queued on the GL thread, which may
		 * still run after destruction began.
		 */
		private boolean myIsDisposed = false;

		private EventListener onGlSurfaceCreated = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// Removing itself makes this setup run only once, even if the renderer creates its
				// surface again.
				myView.renderer.onSurfaceCreated.remove(this);
				myModel = new WallpaperModel();
				// Bound to the current thread; glAfterPreloadTasks reaches it through
				// YoLibrary.getThreadInstance, so both must run on the same thread.
				myYoLib = YoLibrary.instantiate(Thread.currentThread());
				Stage stage = myView.getStage();
				stage.name = "Wallpaper stage";
				stage.getUiManager().setDpi(DeviceProfile.suggestUiDpiId());
				WaitScreenController waitController = new WaitScreenController(myView.renderer);
				waitController.name = "WaitScreenController.Wallpaper";
				// The wait screen is on the stage before any loading, so it is shown while the
				// preload runs.
				myView.waitScreen = waitController.getView();
				stage.addChild(myView.waitScreen);
				myYoStage = YoStageController.create("YoStage Wallpaper", myModel.getMomentModel(), myView.renderer, mySoundManager);
				// The controller hears of the GL context only after the stage, the wait screen and
				// the YoStage exist.
				myController.onGlContextReady();
				myController.getViewController().setWaitScreenController(waitController);
				// preload reads the host and the location collection, so it is handed to the main
				// thread controller.
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						preload();
					}
				});
			}
		};

		private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {
			@Override
			public void onFinish(TaskEvent event) {
				// A cancelled preload, as after onDestroy, ends the chain here.
				if (event.getTask().isCancelled()) return;
				glThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						// myIsDisposed is checked again because destruction may come between
						// queueing and running.
						if (!myIsDisposed) glPreloadTextures();
					}
				});
			}
		};

		private Task.OnFinishListener onTexturePreloadFinish = new Task.OnFinishListener() {
			@Override
			public void onFinish(TaskEvent event) {
				if (event.getTask().isCancelled()) return;
				glThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (!myIsDisposed) glAfterPreloadTasks();
					}
				});
			}
		};

		private Task.OnFinishListener onLandscapeLoadFinish = new Task.OnFinishListener() {
			@Override
			public void onFinish(TaskEvent event) {
				glThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (!myIsDisposed) glAfterPreload();
					}
				});
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent below is never called.
			setTouchEventsEnabled(true);
			glThreadController = new GLWallpaperEngineThreadController(this);
			mySoundManager = new RsSoundManager(Wallpaper.this, "sound");
			myView = new WallpaperView();
			myView.glEngine = this;
			myView.renderer = new PixiRenderer(glThreadController);
			// Everything else waits for the GL surface; see onGlSurfaceCreated.
			myView.renderer.onSurfaceCreated.add(onGlSurfaceCreated);
			myController = new WallpaperController(this);
			setEGLContextClientVersion(2);
			// 8 bits each for red, green, blue and alpha, no depth buffer and a 1-bit stencil.
			setEGLConfigChooser(8, 8, 8, 8, 0, 1);
			// Asks to keep the EGL context, and with it the loaded textures, across pause.
			setPreserveEGLContextOnPause(true);
			setRenderer(myView.renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		/**
		 * Main thread: the host preload and the home info, made here; then the GL thread's part.
		 */
		private void preload() {
			if (myIsDisposed) return;
			myPreloadTask = new CompositeTask();
			myPreloadTask.setName("Wallpaper preload");
			HostPreloadTask hostPreloadTask = Host.geti().getPreloadTask();
			// A host preload that has already finished is not added again.
			if (!hostPreloadTask.isFinished()) myPreloadTask.add(hostPreloadTask);
			// The home location may not be known to this process yet (e.g. the app never ran).
			String homeId = Host.geti().getModel().getLocationManager().resolveId(Location.ID_HOME);
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			// A missing or incomplete home info is fetched from the server in the same composite,
			// so texture loading waits for it.
			if (info == null || !info.isComplete()) {
				myPreloadTask.add(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(homeId)));
			}
			myPreloadTask.onFinishCallback = onPreloadFinish;
			myPreloadTask.start();
		}

		/**
		 * GL thread: the textures are loaded by tasks of the thread that made them.
		 */
		private void glPreloadTextures() {
			// Replacing the field makes onDestroy cancel this texture stage rather than the
			// finished main-thread one.
			myPreloadTask = new CompositeTask();
			myPreloadTask.setName("Wallpaper texture preload");
			myUiPreloadTask = new UiPreloadTask(myView.renderer);
			// The UI task may already be finished when built; then only the core textures are
			// waited for.
			if (!myUiPreloadTask.isFinished()) myPreloadTask.add(myUiPreloadTask);
			myPreloadTask.add(myYoStage.getCoreTextures().requestLoadTask());
			myPreloadTask.onFinishCallback = onTexturePreloadFinish;
			myPreloadTask.start();
		}

		private void glAfterPreloadTasks() {
			// Cleared so that onDestroy has no finished composite to cancel.
			myPreloadTask = null;
			Stage stage = myView.getStage();
			// The atlas is handed to the library and the font atlas before release, which must
			// follow every getAtlas call.
			YoLibrary.getThreadInstance().uiAtlas = myUiPreloadTask.getAtlas();
			stage.getFontAtlas().setup(myView.renderer.getTextureManager(), myUiPreloadTask.getAtlas());
			myUiPreloadTask.release();
			myUiPreloadTask = null;
			UiManager uiManager = stage.getUiManager();
			YoTheme theme = new YoTheme(uiManager);
			uiManager.theme = theme;
			myYoStage.mediumFontStyle = theme.getMediumFontStyle();
			myYoStage.smallFontStyle = theme.getSmallFontStyle();
			WaitScreen wait = myView.waitScreen;
			wait.mediumFontStyle = theme.getMediumFontStyle();
			wait.smallFontStyle = theme.getSmallFontStyle();
			wait.temperatureFontStyle = theme.getTemperatureFontStyle();
			// From here the wait screen shows progress while the landscape loads, using the theme
			// fonts set just above.
			wait.setPage(wait.requestProgressPage());

			myModel.getLocation().setLocationId(Location.ID_HOME);
			landscapeLoadTask = Host.geti().createLandscapeLoadTaskForLocation(myYoStage, Location.ID_HOME);
			// When the load finishes, glAfterPreload builds the screen on the GL thread.
			landscapeLoadTask.onFinishCallback = onLandscapeLoadFinish;
			landscapeLoadTask.start();
		}

		private void glAfterPreload() {
			WallpaperTabletScreen screen = new WallpaperTabletScreen(this);
			screen.name = "WallpaperScreen";
			screen.yostage = myYoStage;
			myView.screen = screen;
			// Index 0 puts the screen beneath the wait screen, which was added first.
			myView.getStage().addChildAt(screen, 0);
			// The controller takes over only once the screen exists.
			myController.afterPreload();
		}

		@Override
		public void onResume() {
			super.onResume();
			myIsPause = false;
			myController.onResume();
		}

		@Override
		public void onPause() {
			super.onPause();
			myIsPause = true;
			myController.onPause();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The event may be recycled after this returns, so a copy is queued; the GL thread
			// recycles the copy even when the engine is disposed.
			final MotionEvent copy = MotionEvent.obtain(event);
			// The stage gets the time of arrival, not the time of handling.
			final long ts = System.currentTimeMillis();
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					Stage stage = myIsDisposed ? null : myView.getStage();
					if (stage != null) stage.onTouchEvent(copy, ts);
					copy.recycle();
				}
			});
		}

		/**
		 * The GL thread is ended (super) before the stage and model it used are disposed.
		 */
		@Override
		public void onDestroy() {
			myIsDisposed = true;
			glThreadController.setDisposing(true);
			// Only the stage still running is cancelled; its finish listener then sees the
			// cancellation and stops the chain.
			if (myPreloadTask != null) myPreloadTask.cancel();
			myController.dispose();
			super.onDestroy();
			myView.dispose();
			// myModel and myYoLib stay null if the surface was never created, hence the checks.
			if (myModel != null) myModel.dispose();
			if (myYoLib != null) myYoLib.dispose();
			mySoundManager.dispose();
			glThreadController.dispose();
		}

		public boolean isPause() {
			return myIsPause;
		}

		public WallpaperView getView() {
			return myView;
		}

		public WallpaperModel getModel() {
			return myModel;
		}

		public RsSoundManager getSoundManager() {
			return mySoundManager;
		}

		public Context getContext() {
			// The service itself serves as the context.
			return Wallpaper.this;
		}

		public WallpaperController getController() {
			return myController;
		}
	}
}
