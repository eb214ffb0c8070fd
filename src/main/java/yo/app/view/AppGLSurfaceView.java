/*
 * Hosts the app's OpenGL ES 2 rendering in a GLSurfaceView driven by a PixiRenderer. It relays the
 * renderer's surface-created event as a flag and signal. Touches are copied onto the GL thread for
 * the stage and also re-signalled on the UI thread. Pausing uses two flags: myIsPause tracks the
 * activity's pause, while myIsSuperPause records that GLSurfaceView.onPause really ran. When the
 * blocking hack is on, that real pause waits until the renderer reports a paused render.
 */
package yo.app.view;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Stage;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

import yo.app.App;
import yo.host.Host;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppGLSurfaceView extends GLSurfaceView {
	private App myApp;
	private AbstractGLThreadController myThreadController;
	public PixiRenderer renderer;
	private EventListener onSurfaceCreatedHandler = new EventListener() {
		public void onEvent(Event event) {
			AppGLSurfaceView.this.isSurfaceCreated = true;
			AppGLSurfaceView.this.onSurfaceCreated.dispatch(new Event("created"));
		}
	};
	private EventListener onPausedRender = new EventListener() {
		public void onEvent(Event event) {
			// Runs on the main thread and calls super.onPause at most once per pause, and only if
			// the view is still paused when the runnable runs.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					if (AppGLSurfaceView.this.myIsPause) {
						if (!AppGLSurfaceView.this.myIsSuperPause) {
							AppGLSurfaceView.this.myIsSuperPause = true;
							AppGLSurfaceView.super.onPause();
							D.p("after super.onPause()");
						}
					}
				}
			});
		}
	};
	public Signal onTouch = new Signal();
	private boolean myIsPause = false;
	private boolean myIsSuperPause = false;
	public Signal onSurfaceCreated = new Signal();
	public boolean isSurfaceCreated = false;

	public AppGLSurfaceView(App app) {
		super(app.getContext());
		this.myApp = app;
		this.myThreadController = new GLSurfaceViewThreadController(this);
		this.setEGLContextClientVersion(2);
		this.renderer = new PixiRenderer(myThreadController);
		this.renderer.onPausedRender.add(this.onPausedRender);
		this.renderer.keepBitmapsInMemory = D.KEEP_BITMAPS_IN_MEMORY;

		this.renderer.onSurfaceCreated.add(this.onSurfaceCreatedHandler);

		try {
			// 8-bit red, green, blue and alpha, no depth buffer and a 1-bit stencil; a failure is
			// stored on the host instead of thrown.
			super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
		}catch (Exception e) {
			Host.geti().launchException = e;
		}

		super.setRenderer(this.renderer);
		// 1 is RENDERMODE_CONTINUOUSLY: frames are drawn repeatedly without explicit render
		// requests.
		super.setRenderMode(1);
		if (Build.VERSION.SDK_INT >= 11 && D.AVOID_GL_CONTEXT_LOSS_WHEN_POSSIBLE) {
			super.setPreserveEGLContextOnPause(true);
		}
	}

	public void dispose() {
		// Nulled first so touch runnables still queued on the GL thread return early.
		this.myThreadController = null;
		this.renderer.onPausedRender.remove(this.onPausedRender);
		this.renderer.onSurfaceCreated.remove(this.onSurfaceCreatedHandler);
		this.renderer.dispose();
		this.renderer = null;
	}

	public void onPause()
	{
		this.myIsPause = true;
		if (!(D.HACK_BLOCK_GL_SURFACE_PAUSE_AND_RESUME_TO_AVOID_CONEXT_LOSS)) {
			super.onPause();
		}
	}

	public void onResume() {
		if (this.myIsPause) {
			this.myIsPause = false;
		}
		// With the hack on, super.onResume runs only if super.onPause did, which keeps the two
		// calls balanced.
		boolean isBlock = D.HACK_BLOCK_GL_SURFACE_PAUSE_AND_RESUME_TO_AVOID_CONEXT_LOSS && !this.myIsSuperPause;
		if (!isBlock) {
			D.p("before super.onResume()");
			super.onResume();
			this.myIsSuperPause = false;
		}
	}

	public void onAppActivityResume() {
		D.p("AppGlSurface.onAppActivityResume()");
	}

	public boolean onTouchEvent(MotionEvent evt) {
		// The framework may recycle evt after this method returns, so the GL thread gets its own
		// copy, recycled after the stage handles it.
		final MotionEvent eventCopy = MotionEvent.obtain(evt);
		final long ts = System.currentTimeMillis();
		// deliver a copy of the event to the stage on the GL thread
		this.queueEvent(new Runnable() {
			public void run() {
				if (AppGLSurfaceView.this.myThreadController == null) {
					return;
				}
				Stage stage = AppGLSurfaceView.this.myApp.getView().getStage();
				if (stage == null) {
					return;
				}
				stage.onTouchEvent(eventCopy, ts);
				eventCopy.recycle();
			}
		});
		this.onTouch.dispatch(new RsMotionEvent(evt, System.currentTimeMillis()));
		return true;
	}

	public AbstractGLThreadController getThreadController() {
		return this.myThreadController;
	}

	public boolean isPaused() {
		return this.myIsPause;
	}
}
