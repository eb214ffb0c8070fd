/*
 * Wraps a GLSurfaceView in each wallpaper engine and forwards GL setup, rendering and event
 * queueing to it. Visibility changes pause and resume the GL thread, and destroying the engine
 * detaches the view. The setup calls (client version, config chooser, preserve on pause) must come
 * before setRenderer(), as GLSurfaceView requires.
 */
package rs.lib.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn by OpenGL ES. Each engine runs a GLSurfaceView's GL thread on the
 * wallpaper's own surface: the view is never shown, it only takes the engine's surface holder, so
 * surface callbacks reach the GL thread as they would for a view in a window.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public class GLEngine extends Engine {
		private final EngineGLSurfaceView myView;

		public GLEngine() {
			myView = new EngineGLSurfaceView(GLWallpaperService.this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// A hidden wallpaper pauses the GL thread, so no frames are drawn while it is not
			// visible.
			if (visible) onResume();
			else onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops the GL thread the way a detached GLSurfaceView does, since this view is never
			// in a window to be detached from.
			myView.detach();
		}

		public void setEGLContextClientVersion(int version) {
			myView.setEGLContextClientVersion(version);
		}

		public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
			myView.setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
		}

		public void setPreserveEGLContextOnPause(boolean preserve) {
			myView.setPreserveEGLContextOnPause(preserve);
		}

		/**
		 * Starts the GL thread; call once, before the surface is created.
		 */
		public void setRenderer(GLSurfaceView.Renderer renderer) {
			myView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			myView.setRenderMode(renderMode);
		}

		public int getRenderMode() {
			return myView.getRenderMode();
		}

		public void requestRender() {
			myView.requestRender();
		}

		/**
		 * Runs the runnable on the GL thread before its next frame.
		 */
		public void queueEvent(Runnable runnable) {
			myView.queueEvent(runnable);
		}

		public void onPause() {
			myView.onPause();
		}

		public void onResume() {
			myView.onResume();
		}

		private class EngineGLSurfaceView extends GLSurfaceView {
			EngineGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// Returning the engine's surface holder makes GLSurfaceView register its surface
				// callbacks on the wallpaper surface instead of its own.
				return getSurfaceHolder();
			}

			void detach() {
				onDetachedFromWindow();
			}
		}
	}
}
