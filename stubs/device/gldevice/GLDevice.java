/*
 * Stands in for the window system's part in GL rendering under Robolectric: it hands a surface to
 * a GLSurfaceView or to a wallpaper engine, as a shown window would. With ShadowEglHelper (EGL) and
 * Robolectric's own ShadowGLES20 (GL ids, compile and link success) the GL thread then runs the
 * renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame; no pixels are drawn.
 */
package gldevice;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.internal.view.BaseSurfaceHolder;

public final class GLDevice {
	private GLDevice() {
	}

	/**
	 * Created, changed, then a redraw request; returns once the GL thread has drawn that frame.
	 */
	public static void deliverSurface(GLSurfaceView view, int width, int height) {
		deliverSurface(view.getHolder(), new SurfaceHolder.Callback[] {view}, null, width, height);
	}

	/**
	 * The order of WallpaperService: the holder's callbacks, then the engine, each step; then the
	 * engine becomes visible.
	 */
	public static void deliverSurface(WallpaperService.Engine engine, int width, int height) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		deliverSurface(holder, ((BaseSurfaceHolder) holder).getCallbacks(), engine, width, height);
		engine.onVisibilityChanged(true);
	}

	private static void deliverSurface(SurfaceHolder holder, SurfaceHolder.Callback[] callbacks, WallpaperService.Engine engine, int width, int height) {
		for (SurfaceHolder.Callback c : callbacks) c.surfaceCreated(holder);
		if (engine != null) engine.onSurfaceCreated(holder);
		for (SurfaceHolder.Callback c : callbacks) c.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		if (engine != null) engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		CountDownLatch drawn = new CountDownLatch(callbacks.length);
		for (SurfaceHolder.Callback c : callbacks) {
			if (c instanceof SurfaceHolder.Callback2) ((SurfaceHolder.Callback2) c).surfaceRedrawNeededAsync(holder, drawn::countDown);
			else drawn.countDown();
		}
		if (engine != null) engine.onSurfaceRedrawNeeded(holder);
		try {
			if (!drawn.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("no frame drawn in 10 s");
		}
		catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
