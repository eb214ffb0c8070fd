/*
 * Reads and writes the wallpaper's flags and values as attributes of one JSON node inside the
 * shared Options object. Getters ask for the node with create set to false, so reading never adds
 * it. Setters create the node, write the attribute and invalidate Options, leaving apply to the
 * caller, as the settings screen does after its setters.
 */
package yo.wallpaper.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * Wallpaper options, node "wallpaper" of the options. A null landscape means the landscape of the
 * home location; a shift of -1 means 3/4 of the launch bar.
 */
public class OptionsWallpaper {
	public static String getSelectedLandscape() {
		// The (String)null cast picks the String overload; null stands for the home location's
		// landscape.
		return JsonUtil.getAttribute(getNode(false), "landscape", (String)null);
	}

	public static boolean isDynamicMode() {
		// Defaults: dynamic and parallax are on; shift, dark glass and widgetsOffered are off.
		return JsonUtil.getBoolean(getNode(false), "dynamic", true);
	}

	public static void setDynamicMode(boolean value) {
		set("dynamic", value);
	}

	public static boolean isParallaxEnabled() {
		return JsonUtil.getBoolean(getNode(false), "parallax", true);
	}

	public static void setParallaxEnabled(boolean value) {
		set("parallax", value);
	}

	/**
	 * 0..1, silent by default.
	 */
	public static float getSoundVolume() {
		float volume = JsonUtil.getFloat(getNode(false), "volume");
		// A NaN, as for an absent volume, reads as 0.
		return Float.isNaN(volume) ? 0 : volume;
	}

	public static void setSoundVolume(float value) {
		JsonUtil.setAttribute(getNode(true), "volume", value);
		Options.geti().invalidate();
	}

	public static boolean isShowWidgetsBox() {
		return JsonUtil.getBoolean(getNode(false), "showWidgetsBox", true);
	}

	public static void setShowWidgetsBox(boolean value) {
		set("showWidgetsBox", value);
	}

	public static boolean wereWidgetsOffered() {
		return JsonUtil.getBoolean(getNode(false), "widgetsOffered", false);
	}

	public static void setWereWidgetsOffered(boolean value) {
		set("widgetsOffered", value);
	}

	public static boolean isShiftEnabled() {
		return JsonUtil.getBoolean(getNode(false), "shift", false);
	}

	public static void setShiftEnabled(boolean value) {
		set("shift", value);
	}

	public static int getShiftPixels() {
		return JsonUtil.getInt(getNode(false), "shiftPixels", -1);
	}

	public static boolean isDarkGlass() {
		return JsonUtil.getBoolean(getNode(false), "darkGlass", false);
	}

	public static void setDarkGlass(boolean value) {
		set("darkGlass", value);
	}

	private static void set(String key, boolean value) {
		// Shared by all boolean setters; setSoundVolume writes its float in the same way.
		JsonUtil.setAttribute(getNode(true), key, value);
		Options.geti().invalidate();
	}

	/**
	 * create=false only reads; create=true makes the node when it is missing.
	 */
	static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "wallpaper", create);
	}
}
