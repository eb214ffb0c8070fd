/*
 * Runs the live wallpaper's engine under Robolectric against a weather server on a free port, with
 * a shadow that makes the engine report being the set wallpaper. The test waits on the GL thread
 * for the scene to appear. It then switches the dynamic option off and on and checks the render
 * mode and whether the stage plays. onGl queues work on the engine's GL thread, and waitFor idles
 * the main looper until a condition holds.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import gldevice.GLDevice;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.stubs.server.WeatherServer;
import yo.wallpaper.model.options.OptionsWallpaper;

/**
 * The wallpaper as the system runs it: an engine, its surface from the device stand-in, visible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.ShadowEngine.class)
public class WallpaperTest {
	private static final String SYDNEY = "2147714";

	/** The system attaches the engine as the set wallpaper, not as a picker preview. */
	@Implements(className = "android.service.wallpaper.WallpaperService$Engine")
	public static class ShadowEngine {
		@Implementation
		protected boolean isPreview() {
			// Always false, so every engine in these tests runs as the set wallpaper.
			return false;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		int port = WeatherServer.start(0);
		// Only the first start creates YoServer; later starts leave the existing instance as it
		// is.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopServer() {
		WeatherServer.stop();
	}

	@Test
	public void engineShowsHomeLandscapeAndSleepsInStaticMode() throws Exception {
		// Home is set before the engine exists, so Sydney is shown from the start.
		Host.geti().getModel().getLocationManager().setHomeId(SYDNEY);
		Wallpaper.Engine engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		GLDevice.deliverSurface(engine, 480, 800);
		// Each poll reads the view on the GL thread and holds once the screen exists, the wait
		// screen is hidden and weather has arrived.
		waitFor(() -> onGl(engine, () -> engine.getView().screen != null && !engine.getView().waitScreen.isVisible()
				&& engine.getModel().getMomentModel().weather.have));

		// Read on the test thread before the GL check.
		String expectedLandscape = Host.geti().getModel().getResolvedLandscapeStringForLocationId(SYDNEY);
		assertTrue(onGl(engine, () -> {
			YoStage yostage = engine.getView().screen.yostage;
			assertEquals(SYDNEY, engine.getModel().getLocation().getResolvedId());
			assertEquals(expectedLandscape, yostage.getLandscape().info.getId());
			assertTrue(yostage.isPlay());
			return true;
		}));
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, engine.getRenderMode());
		boolean[] drawn = new boolean[1];
		// The hook runs after a draw call, so the flag shows that a frame was drawn.
		onGl(engine, () -> engine.getView().renderer.afterDrawCalls.add(() -> drawn[0] = true));
		waitFor(() -> drawn[0]);

		// static mode: the stage sleeps and frames are drawn on request only; dynamic again wakes it
		OptionsWallpaper.setDynamicMode(false);
		// apply publishes the changed option, and the engine then draws only on request.
		Options.geti().apply();
		waitFor(() -> engine.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		assertFalse(onGl(engine, () -> engine.getView().screen.yostage.isPlay()));
		OptionsWallpaper.setDynamicMode(true);
		Options.geti().apply();
		waitFor(() -> engine.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		assertTrue(onGl(engine, () -> engine.getView().screen.yostage.isPlay()));
		engine.onDestroy();
	}

	private static <T> T onGl(Wallpaper.Engine engine, Callable<T> work) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		// The result slot also signals that the work is done, so work must return non-null or the
		// wait times out.
		engine.glThreadController.queueEvent(() -> {
			try {
				result.set(work.call());
			} catch (Throwable t) {
				result.set(t);
			}
		});
		waitFor(() -> result.get() != null);
		// A throwable from the GL thread is rethrown here so that the test fails.
		if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
		@SuppressWarnings("unchecked") T t = (T) result.get();
		return t;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 30 seconds, advancing the looper 20 ms and sleeping 5 ms between calls.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}
}
