/*
 * main passes the entry class name through a system property and runs the single JUnit test,
 * exiting 0 only when it ran without failure. run starts the local weather server, plants a GPS
 * fix, then builds the entry by kind: activities, dreams and widgets yield a view tree, and
 * wallpapers a GL engine. After some looper time, the view tree is printed along with any GL
 * stage, which is found by reflection and read on its GL thread. The window is then drawn to
 * target/start-<name>.png. A plain service prints nothing after starting.
 */
package yo.run;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.service.dreams.DreamService;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import gldevice.GLDevice;
import rs.lib.gl.GLWallpaperService;
import rs.lib.font.TextField;
import rs.lib.pixi.BitmapText;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.PixiRenderer;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.stubs.server.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for one entry of the app (an activity, a service, a wallpaper service or a
 * widget provider, by class name) under Robolectric: the weather server replacement, the window's GL
 * surface (device stand-in), the location permission answer and a GPS fix, a few seconds of frames and
 * looper time. Then prints what a person would see (the views with their texts, the GL stage's visible
 * display objects and texts) and saves a PNG of the window. Not a test: nothing is asserted.
 * Usage: mvn -q test-compile exec:exec -Dstart=CLASS [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Size handed to every GL surface, and used for the PNG when the window has no size yet.
	 */
	private static final int WIDTH = 1080, HEIGHT = 1920;

	public static void main(String[] args) {
		// JUnit builds the test class itself, so the entry name travels in a system property
		// rather than a field.
		System.setProperty("start.entry", args[0]);
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		try {
			WeatherServer.start(8099);
		} catch (java.net.BindException e) {
			System.out.println("== a server already answers on 8099: using it");
		}
		Class<?> entry = Class.forName(System.getProperty("start.entry"));
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.51);
		fix.setLongitude(-0.13);
		// Without a time set, the fix would carry time 0.
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Set before the entry is built, so code reading the last known location during create
		// finds it.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		View window = null;
		// Activity is tested first, and WallpaperService and DreamService before plain Service,
		// since both are Services and would otherwise take the generic branch.
		if (Activity.class.isAssignableFrom(entry)) {
			// setup drives the activity through create, start and resume before surfaces arrive.
			Activity activity = (Activity) Robolectric.buildActivity(entry.asSubclass(Activity.class)).setup().get();
			window = activity.getWindow().getDecorView();
			deliverSurfaces(window);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				shadowOf(app).grantPermissions(request.requestedPermissions);
				// A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
				// permission reads as granted.
				int[] results = new int[request.requestedPermissions.length];
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			// The fix is simulated after the permission answer, so listeners registered on grant
			// receive it.
			shadowOf(locationManager).simulateLocation(fix);
		} else if (WallpaperService.class.isAssignableFrom(entry)) {
			WallpaperService service = (WallpaperService) Robolectric.buildService(entry.asSubclass(Service.class)).create().get();
			WallpaperService.Engine engine = service.onCreateEngine();
			// The engine is made and created by hand. It has no View, so its stage is printed
			// straight from the engine and the method returns with no view dump or PNG.
			engine.onCreate(engine.getSurfaceHolder());
			GLDevice.deliverSurface(engine, WIDTH, HEIGHT);
			sleepFrames();
			printStage(findRenderer(engine, 1), ((GLWallpaperService.GLEngine) engine)::queueEvent, "");
			return;
		} else if (DreamService.class.isAssignableFrom(entry)) {
			DreamService dream = (DreamService) Robolectric.buildService(entry.asSubclass(Service.class)).create().get();
			// the system's part: the dream's window, as DreamService.attach makes it
			Window dreamWindow = (Window) Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context.class).newInstance(dream);
			dreamWindow.setCallback(dream);
			dreamWindow.setWindowManager((android.view.WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
			ReflectionHelpers.setField(dream, "mWindow", dreamWindow);
			// the window's attach, once the looper runs, calls dream.onAttachedToWindow()
			dreamWindow.getWindowManager().addView(dreamWindow.getDecorView(), dreamWindow.getAttributes());
			// Running the looper lets the added decor view attach before onDreamingStarted.
			ShadowLooper.idleMainLooper();
			dream.onDreamingStarted();
			window = dream.getWindow().getDecorView();
			deliverSurfaces(window);
		} else if (Service.class.isAssignableFrom(entry)) {
			// A plain service is started with flags 0 and start id 1; it has no window, so only
			// looper time follows.
			Robolectric.buildService(entry.asSubclass(Service.class)).create().startCommand(0, 1);
		} else if (AppWidgetProvider.class.isAssignableFrom(entry)) {
			// The widget is placed with a framework list-item layout, then its provider gets the
			// update broadcast for the new id.
			int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(entry.asSubclass(AppWidgetProvider.class), android.R.layout.simple_list_item_1);
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, entry));
			app.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
			// The view the provider pushed is read back from the shadow manager.
			window = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		}
		sleepFrames();
		if (window == null) return;
		System.out.println("== views");
		printView(window, "");
		savePng(window, new File("target/start-" + entry.getSimpleName() + ".png"));
	}

	/** A few seconds of looper time, while the GL thread runs frames. */
	private static void sleepFrames() throws InterruptedException {
		// Defaults to 5 seconds, giving 50 steps; seconds set to 2 gives 20.
		int seconds = Integer.getInteger("seconds", 5);
		for (int i = 0; i < seconds * 10; i++) {
			// Both clocks move by the same 100 ms, so looper-posted work and the real-time GL
			// thread stay roughly in step.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	private static void deliverSurfaces(View view) {
		// Every GLSurfaceView in the tree gets a surface, at any depth.
		if (view instanceof GLSurfaceView) GLDevice.deliverSurface((GLSurfaceView) view, WIDTH, HEIGHT);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) deliverSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void printView(View view, String indent) throws Exception {
		// A view that is INVISIBLE or GONE is skipped together with its subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 ? " #" + idName(view) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof GLSurfaceView) printStage((GLSurfaceView) view, indent + "  ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printView(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}

	private static String idName(View view) {
		try {
			// A view id with no resource name throws here, and the number is printed instead.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return Integer.toString(view.getId());
		}
	}

	/** The stage is read on the GL thread, between frames. */
	private static void printStage(GLSurfaceView view, String indent) throws Exception {
		printStage(findRenderer(view, 1), view::queueEvent, indent);
	}

	private static void printStage(PixiRenderer renderer, java.util.function.Consumer<Runnable> glThread, String indent) throws Exception {
		if (renderer == null) return;
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs the dump on the GL thread so the stage is not read mid-frame; the latch
		// lets this thread wait for it.
		glThread.accept(() -> {
			System.out.println(indent + "== GL stage");
			printDisplayObject(renderer.stage, indent);
			done.countDown();
		});
		// After 10 seconds the wait ends silently; the dump may then print later or not at all.
		done.await(10, TimeUnit.SECONDS);
	}

	/** The renderer in a field of the holder, or (depth 1) in a field of one of its fields. */
	private static PixiRenderer findRenderer(Object holder, int depth) throws Exception {
		// Fields are read up the class chain, but never from android.* classes or Object.
		for (Class<?> c = holder.getClass(); c != null && c != Object.class && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				Object value = f.get(holder);
				if (value instanceof PixiRenderer) return (PixiRenderer) value;
				// Only yo.* objects are entered, and depth drops per level. With depth 1, a
				// renderer held by a field of a field is found, but one held a level deeper is
				// not.
				if (value != null && depth > 0 && value.getClass().getName().startsWith("yo.")) {
					PixiRenderer found = findRenderer(value, depth - 1);
					if (found != null) return found;
				}
			}
		}
		return null;
	}

	private static void printDisplayObject(DisplayObject ob, String indent) {
		// Hidden or fully transparent objects are skipped together with all their children.
		if (ob == null || !ob.isVisible() || ob.getAlpha() == 0) return;
		String text = ob instanceof TextField ? ((TextField) ob).getText() : ob instanceof BitmapText ? ((BitmapText) ob).getText() : null;
		// Unnamed objects without text are not printed, but their children are, at the same
		// indent.
		boolean shown = ob.name != null || text != null;
		if (shown) System.out.println(indent + ob.getClass().getSimpleName() + (ob.name != null ? " " + ob.name : "") + (text != null ? " \"" + text + "\"" : ""));
		if (ob instanceof YoStage) {
			YoStage yostage = (YoStage) ob;
			Landscape landscape = yostage.getLandscape();
			Weather weather = yostage.getModel().momentModel.weather;
			// Shows the loaded landscape's id, or null, and the current weather when the model has
			// one.
			System.out.println(indent + "  (landscape " + (landscape == null ? null : landscape.info.getId()) + "; weather " + (weather.have ? "t=" + weather.temperature.getValue() + "C, " + weather.sky : "none") + ")");
		}
		// Text objects are printed as a whole; their glyph children are not walked.
		if (ob instanceof DisplayObjectContainer && text == null) {
			for (DisplayObject child : ((DisplayObjectContainer) ob).children) printDisplayObject(child, shown ? indent + "  " : indent);
		}
	}

	private static void savePng(View window, File file) throws Exception {
		// A window never laid out, such as a widget's view, is measured and laid out at 1080 by
		// 1920 before drawing.
		int w = window.getWidth() > 0 ? window.getWidth() : WIDTH, h = window.getHeight() > 0 ? window.getHeight() : HEIGHT;
		if (window.getWidth() == 0) {
			window.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window saved to " + file.getPath());
	}
}
