/*
 * Keeps one library context per thread in a static map, so code on a thread reaches its atlas and
 * weather helpers through getThreadInstance, and dispose unregisters that context. The storage
 * paths are relative strings.
 */
package yo.lib;

import java.util.HashMap;

import rs.lib.texture.TextureAtlas;

import yo.lib.ui.weather.WeatherIconPicker;
import yo.lib.ui.weather.WeatherUi;

/**
 * The library's shared things for one (GL) thread: the UI atlas and the weather UI helpers; and
 * where on external storage its files go.
 */
public class YoLibrary {
	public static String yowindowExternalStoragePath = "YoApp";
	/**
	 * Derived once at class load, so a later change to yowindowExternalStoragePath does not update
	 * this path or the next one.
	 */
	public static String landscapeGalleryExternalStoragePath = yowindowExternalStoragePath + "/landscapes";
	public static String landscapePictureCacheExternalStoragePath = yowindowExternalStoragePath + "/cache/pictures";
	private static final HashMap<Thread, YoLibrary> ourInstances = new HashMap<Thread, YoLibrary>();

	public TextureAtlas uiAtlas;
	public WeatherUi weatherUi = new WeatherUi();
	private WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();

	public static synchronized YoLibrary instantiate(Thread thread) {
		YoLibrary lib = new YoLibrary();
		// Replaces any instance already registered for this thread.
		ourInstances.put(thread, lib);
		return lib;
	}

	/**
	 * The instance of the current thread, null when there is none.
	 */
	public static synchronized YoLibrary getThreadInstance() {
		return ourInstances.get(Thread.currentThread());
	}

	public void dispose() {
		// Locks the same monitor as the static synchronized methods, so the removal cannot
		// interleave with instantiate or a lookup.
		synchronized (YoLibrary.class) {
			ourInstances.values().remove(this);
		}
		uiAtlas = null;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}
}
