/*
 * Runs a GLSurfaceView renderer that draws a Stage on the GL thread. onSurfaceCreated records the
 * rendering thread and creates the stage. The next onSurfaceChanged drops all GL textures and
 * renderables, rebuilds the render cache and projection, and dispatches onSurfaceCreated. Each
 * frame runs the queued beforeDrawCalls, renders through the TextureManager and RenderCache with
 * frame rate limiting, then runs afterDrawCalls and onDrawFrameCallback. While the app is paused,
 * a timer is started, and once it ticks, frames dispatch onPausedRender instead of drawing until
 * onAppPauseChange(false).
 */
package rs.lib.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.D;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.IThreadController;
import rs.lib.util.Timer;

/**
 * Pixi webgl renderer java version.
 */
public class PixiRenderer implements GLSurfaceView.Renderer {

	/**
	 * Created lazily in onSurfaceCreated and reused when the surface is recreated; disposed and
	 * nulled in dispose.
	 */
	public Stage stage;
	private static final int DEFAULT_FPS = 50;
	/**
	 * While false, the debug sound branch in onDrawFrame never runs, even with D.debug set.
	 */
	private static final Boolean PAUSED_RENDER_HUNTING = false;

	private RsSoundPool mySevereSoundPool;
	private RsSoundManager mySoundManager;

	private TextureManager myTextureManager;
	private RenderCache myRenderCache;

	private int myWidth;
	private int myHeight;

	public Signal onSurfaceCreated = new Signal();
	public Signal onPausedRender = new Signal();

	/**
	 * Target frame rate; setFps derives myFrameMs from it, which render uses to sleep between
	 * frames.
	 */
	private int myFps;
	
	public Runnable onDrawFrameCallback = null;
	
	/**
	 * Run in insertion order on the GL thread, then removed. Runnables added while the queue is
	 * running stay for the next frame.
	 */
	public ArrayList<Runnable> beforeDrawCalls = new ArrayList<Runnable>();
	public ArrayList<Runnable> afterDrawCalls = new ArrayList<Runnable>();

	/**
	 * Set by onAppPauseChange. myNotifyOnPausedRender is set only by the timer tick and cleared
	 * only on resume.
	 */
	public boolean myIsAppPaused = false;
	public boolean myNotifyOnPausedRender = false;

	private boolean myIsDisposed = false;

	public boolean keepBitmapsInMemory = true;

	private Timer myWaitPausedRenderTimer; 

	/**
	 * When the paused-render timer ticks, onDrawFrame switches from drawing to dispatching
	 * onPausedRender.
	 */
	private EventListener onDebugWaitStopTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			myNotifyOnPausedRender = true;
		}
	};
	private final AbstractGLThreadController myThreadController;
	
	public PixiRenderer(AbstractGLThreadController threadController) {
		
		myThreadController = threadController;
		myRenderCache = new RenderCache(this);
		myTextureManager = new TextureManager(this);
		
		myWaitPausedRenderTimer = new Timer(2000, 1);
		myWaitPausedRenderTimer.onTick.add(onDebugWaitStopTick);

		// myFps starts at 0, so this always applies, giving myFrameMs = 1000 / 50 = 20.
		setFps(DEFAULT_FPS);
	}
	
	/**
	 * After this, myTextureManager is null, so createTexture(String, boolean) throws a
	 * RuntimeException naming the disposed state.
	 */
	public void dispose() {
		myIsDisposed = true;
		
		myWaitPausedRenderTimer.onTick.remove(onDebugWaitStopTick);
		myWaitPausedRenderTimer = null;
		
		if (stage != null) {
			stage.dispose();
			stage = null;
		}
		
		myRenderCache.dispose();
		myRenderCache = null;
	
		myTextureManager.dispose();
		myTextureManager = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		// The thread is recorded only the first time, so a recreated surface keeps the original
		// thread.
		if (myThreadController.getThread() == null) {
			myThreadController.setThread(Thread.currentThread());
		}
		
		if (stage == null) {
			stage = new Stage(this);
		}
		// Makes the next onSurfaceChanged perform the full rebuild, not just a resize.
		mySurfaceChangedAfterCreateWaiting = true;
	}

	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// No work, not even queued calls, runs while the controller is disposing.
		if (myThreadController.isDisposing()) return;
		
		// The timer is started once per pause; later paused frames see it running and leave it
		// alone.
		if (myIsAppPaused && !myNotifyOnPausedRender) {
			if (!myWaitPausedRenderTimer.isRunning()) {
				myWaitPausedRenderTimer.reset();
				myWaitPausedRenderTimer.start();
			}
		}
		if (myWaitPausedRenderTimer.isRunning() == true) {
		}
		
		
		if (myNotifyOnPausedRender) {
			if (PAUSED_RENDER_HUNTING &&  D.debug) {
				
				final int repeateDelay = 1000;
				long time = System.currentTimeMillis();
				
				// A value of -1 means no sound has played yet; after that, it repeats at most once
				// per 1000 ms.
				if (myDebugLastSoundStart == -1 || (time - myDebugLastSoundStart) > repeateDelay) {
					myDebugLastSoundStart = time;
					if (mySevereSoundPool == null) {
						mySevereSoundPool = new RsSoundPool(mySoundManager);
					}
					mySoundManager.setVolume(0.5f);
					mySevereSoundPool.startSound("yolib/horse_snort-03");
				}
			}
			
			// Listeners get a null event on every such frame, and nothing is rendered.
			onPausedRender.dispatch(null);
		}
		else {
			
			// n is taken before running, so entries appended during the loop are neither run nor
			// cleared this frame.
			int n = beforeDrawCalls.size();
			if (n != 0) {
				for(int i = 0; i < n; i++) {
					Runnable call = beforeDrawCalls.get(i);
					call.run();
				}
				beforeDrawCalls.subList(0, n).clear();
			}
			
			render(stage);
			
			n = afterDrawCalls.size();
			if (n != 0) {
				for(int i = 0; i < n; i++) {
					Runnable call = afterDrawCalls.get(i);
					call.run();
				}
				afterDrawCalls.subList(0, n).clear();
			}
			
			if (onDrawFrameCallback != null) {
				onDrawFrameCallback.run();
			}
		}
		
	}

	/**
	 * Starts true, so the first onSurfaceChanged also does the full rebuild even if
	 * onSurfaceCreated has not run yet.
	 */
	private boolean mySurfaceChangedAfterCreateWaiting = true;
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		// A D value other than -1 overrides the size reported by the surface.
		if (D.SCREEN_WIDTH != -1) width = D.SCREEN_WIDTH;
		if (D.SCREEN_HEIGHT != -1) height = D.SCREEN_HEIGHT;
		
		if (mySurfaceChangedAfterCreateWaiting) {
			mySurfaceChangedAfterCreateWaiting = false;
			
			
			// A new surface means a new GL context, so texture names are forgotten and reloaded,
			// and custom renderables must run doInit again.
			invalidate();

			// create render cache
			if (myRenderCache != null) myRenderCache.dispose();
			myRenderCache = new RenderCache(this);
			
			// The projection and size are set before the dispatch, so listeners can already read
			// getWidth and getHeight.
			resize(width, height);
			
			// notify components that we are ready to rock
			onSurfaceCreated.dispatch(new Event("created"));

			stage.setSize(width, height);

		}
		else {
			resize(width, height);
			stage.setSize(width, height);
		}
		
	}

	public boolean bindTexture(BaseTexture texture, int filtering) {
		return myTextureManager.bindTexture(texture, filtering);
	}
	
	public BaseTexture createTexture(String path) {
		return myTextureManager.createTexture(path, true);
	}
	
	public BaseTexture createTexture(String path, boolean repeatMode) {
		if(myTextureManager == null)
		{
			throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + myIsDisposed);
		}
		return myTextureManager.createTexture(path, repeatMode);
	}
	
	public BaseTexture createTexture(PixelBuffer pixelBuffer) {
		return myTextureManager.createTexture(pixelBuffer);
	}

	public BaseTexture createTexture(Bitmap bitmap) {
		return myTextureManager.createTexture(bitmap);
	}
	
	/**
	 * Orthographic projection from pixel coordinates to clip space, filled in by resize.
	 */
	private final float[] myProjMatrix = Util.createMat4x4();
	
	/**
	 * Elements 0 and 5 scale x by 2/width and y by -2/height, and 12 and 13 offset by -1 and +1.
	 * With width 800, x=0 maps to -1 and x=800 maps to 1, and y grows downward. A width of 0 gives
	 * an infinite float scale, not an exception.
	 */
	public void resize(int width, int height) {
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			myProjMatrix[0] = 2f / myWidth;
			myProjMatrix[5] = -2f / myHeight;
			myProjMatrix[12] = -1;
			myProjMatrix[13] = 1;

		}
	}
	
	public void render(Stage stage) {
		
		// Queued GL texture deletions happen here, before any draw of this frame.
		myTextureManager.update();
		stage.updateTransform();
		

		GLES20.glViewport(0, 0, myWidth, myHeight);
		myRenderCache.render(stage, myProjMatrix);		
		
		// limit the frame rate and measure fps
		long time = System.currentTimeMillis();
		if (myLastTime == 0) {
			myLastTime = time;
		}
		else {
			long dt = time - myLastTime;
			if (dt < myFrameMs) {
				try {
					Thread.sleep(myFrameMs - dt);
					time = System.currentTimeMillis();
					dt = time - myLastTime;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			myLastTime = time;
			myTimer += dt;
			// Once at least 1000 ms have accumulated, the frames counted in that window become the
			// measured fps. The current frame is then counted in the new window.
			if (myTimer >= 1000 ) {
				myMeasuredFps = myFrameCount;
				myFrameCount = 0;
				myTimer = 0;
			}
			myFrameCount++;
		}
		
		// The controller is ticked after every rendered frame, but not on paused or skipped
		// frames.
		myThreadController.tick();
	}
	
	private long myFrameMs;
	private long myLastTime = 0;
	private int myTimer = 0;
	private int myFrameCount = 0;
	private int myMeasuredFps = 0;
	private long myDebugLastSoundStart = -1;
	
	public int getMeasuredFps() {
		return myMeasuredFps;
	}
	
	public int getDrawCount() {
		return myRenderCache.getDrawCount();
	}

	public int getTotalQuadCount() {
		return myRenderCache.getTotalQuadCount();
	}
	
	public int getWidth() {
		return myWidth;
	}
	
	public int getHeight() {
		return myHeight;
	}
	
	/**
	 * Holds hashCodes, not references, so two renderables with equal hash codes count as one.
	 */
	private final Vector<Integer> myRenderables = new Vector<Integer>();
	
	public boolean isRenderableInitialized(CustomRenderable renderable) {
		return myRenderables.contains(renderable.hashCode());
	}
	
	/**
	 * The renderable is marked before doInit runs, so isRenderableInitialized is already true
	 * during the call.
	 */
	public void initializeRenderable(CustomRenderable renderable) {
		myRenderables.add(renderable.hashCode());
		renderable.doInit();
	}
	
	public void onCustomRenderableDispose(CustomRenderable renderable) {
		myRenderables.removeElement(renderable.hashCode());
	}

	/**
	 * Every registered texture is reloaded, and every renderable reads as uninitialized until
	 * initializeRenderable runs again.
	 */
	public void invalidate() {
		myTextureManager.invalidateTextures();
		myRenderables.clear();
	}

	public void setFps(int fps) {
		if (myFps != fps) {
			myFps = fps;
			// The float result is truncated: 50 gives 20 ms and 60 gives 16 ms, so 60 fps actually
			// limits to about 62.
			myFrameMs = (long)(1000f / (float)fps);
		}
	}

	public int getFps() {
		return myFps;
	}

	/**
	 * Pausing only sets the flag, and onDrawFrame starts the timer. Resuming stops the timer and
	 * returns to normal drawing.
	 */
	public void onAppPauseChange(boolean paused) {
		if (!paused) {
			myNotifyOnPausedRender = false;
			myWaitPausedRenderTimer.stop();
		}
		myIsAppPaused = paused;
	}

	public double getConsumedGpuMb () {
		return myTextureManager.consumedGpuMb;
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public IThreadController getThreadController() {
		return myThreadController;
	}

	public void setDebugSoundManager(RsSoundManager soundManager) {
		mySoundManager = soundManager;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
}
