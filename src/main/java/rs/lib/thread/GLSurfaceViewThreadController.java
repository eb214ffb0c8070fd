/*
 * Forwards queueEvent to GLSurfaceView.queueEvent, which runs the work on the view's GL thread;
 * delayed work and ticks come from the base class.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;

/**
 * Sends queued events to a GLSurfaceView's rendering thread.
 */
public class GLSurfaceViewThreadController extends AbstractGLThreadController {
	private GLSurfaceView myView;

	public GLSurfaceViewThreadController(GLSurfaceView view) {
		super();
		myView = view;
	}

	@Override
	public void queueEvent(Runnable runnable) {
		myView.queueEvent(runnable);
	}
}
