/*
 * Runs YoDreamService the way the system drives a dream, with a local stub weather server and a
 * first location already known. The test builds the dream's window, attaches it and starts
 * dreaming. It then checks that no splash view is shown and that the GL scene renders the
 * location's name. Finally it stops dreaming and detaches the window, in the order the system
 * uses.
 */
package yo.daydream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import gldevice.GLDevice;
import yo.app.AppActivityTest;
import yo.app.view.AppGLSurfaceView;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.stubs.server.WeatherServer;

/** The dream as the system runs it: its window attached, dreaming, then the window taken away. */
@RunWith(RobolectricTestRunner.class)
public class YoDreamServiceTest {
	@AfterClass
	public static void stopServer() {
		// Stops the stub server once after every test in the class, because each test starts it on
		// a free port.
		WeatherServer.stop();
	}

	@Test
	public void dreamShowsSceneAndEndsCleanly() throws Exception {
		int port = WeatherServer.start(0);
		// YoServer is a process-wide singleton, so only the first test's port is used and later
		// starts leave it as it is.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		AppActivityTest.loadInfo("2147714");
		Host.geti().getModel().getLocationManager().addFirstAutoDetectedLocation(LocationInfoCollection.geti().get("2147714"));
		YoDreamService dream = Robolectric.buildService(YoDreamService.class).create().get();
		// the system's part: the dream's window, as DreamService.attach makes it
		Window window = (Window) Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context.class).newInstance(dream);
		window.setCallback(dream);
		window.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
		// Setting the field makes the dream's own window lookups return this window, as they would
		// after the system attaches it.
		ReflectionHelpers.setField(dream, "mWindow", window);
		window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
		// Idling runs the attach callbacks posted when the decor view was added, before dreaming
		// begins.
		ShadowLooper.idleMainLooper();
		dream.onDreamingStarted();
		assertNull("no splash over the dream", window.findViewById(yo.app.R.id.splash_view));
		AppGLSurfaceView view = (AppGLSurfaceView) find(window.getDecorView());
		// Without a delivered 480x800 surface the renderer never draws, and the text check below
		// would time out.
		GLDevice.deliverSurface(view, 480, 800);
		// The stage is read on the GL thread through queueEvent, and the check is repeated until
		// some text contains the location name.
		AppActivityTest.waitFor(() -> AppActivityTest.onGl(view::queueEvent,
				() -> AppActivityTest.texts(view.renderer.stage).stream().anyMatch(t -> t != null && t.contains("Sydney"))));
		dream.onDreamingStopped();
		window.getWindowManager().removeViewImmediate(window.getDecorView());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search over the view tree in child order. It returns the first GLSurfaceView it
	 * finds, or null if there is none.
	 */
	private static GLSurfaceView find(View view) {
		if (view instanceof GLSurfaceView) return (GLSurfaceView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			GLSurfaceView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
