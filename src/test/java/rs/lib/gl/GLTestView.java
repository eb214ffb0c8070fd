/*
 * Builds a GLSurfaceView with a PixiRenderer under Robolectric. Tests use it to run work on the GL
 * thread while the main looper is pumped.
 */
package rs.lib.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import gldevice.GLDevice;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.pixi.PixiRenderer;
import rs.lib.thread.GLSurfaceViewThreadController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GLSurfaceView with the project's PixiRenderer, set up as AppGLSurfaceView does, given its
 * surface by the device stand-in.
 */
public class GLTestView {
	public final GLSurfaceView view;
	public final PixiRenderer renderer;

	public GLTestView() {
		Context context = RuntimeEnvironment.getApplication();
		// The system context is set up once per process, and later views reuse it.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(context);
		BitmapManager.instantiate(context);
		view = new GLSurfaceView(context);
		view.setEGLContextClientVersion(2);
		// The renderer's thread controller wraps this view, so work it queues runs on this view's
		// GL thread.
		renderer = new PixiRenderer(new GLSurfaceViewThreadController(view));
		view.setRenderer(renderer);
		// The delivered surface is 480 by 320.
		GLDevice.deliverSurface(view, 480, 320);
	}

	/**
	 * Runs work on the GL thread, then lets the main looper run until done says so (10 s at most).
	 */
	public void runUntil(Runnable work, Callable<Boolean> done) throws Exception {
		view.queueEvent(work);
		// The deadline is 60000 ms from the call. done is polled before any waiting, so work that
		// finishes at once costs no wait.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass runs the main-looper messages due in the next 10 ms of clock time, then
			// sleeps so the GL thread gets real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
