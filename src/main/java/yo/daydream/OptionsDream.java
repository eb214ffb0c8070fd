/*
 * Getters read the "dream" node without creating it and fall back to their defaults. Setters
 * create the node if needed, write one attribute and then invalidate the shared options.
 */
package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * Daydream options, node "dream" of the options: full screen by default, night mode off, volume
 * 0..1 silent by default.
 */
public class OptionsDream {
	public static boolean isFullscreen() {
		return JsonUtil.getBoolean(getNode(false), "fullscreen", true);
	}

	public static void setFullscreen(boolean value) {
		JsonUtil.setAttribute(getNode(true), "fullscreen", value);
		Options.geti().invalidate();
	}

	public static boolean isNightMode() {
		return JsonUtil.getBoolean(getNode(false), "nightMode", false);
	}

	public static void setNightMode(boolean value) {
		JsonUtil.setAttribute(getNode(true), "nightMode", value);
		Options.geti().invalidate();
	}

	public static float getSoundVolume() {
		float volume = JsonUtil.getFloat(getNode(false), "volume");
		// A NaN read becomes 0, which is silent; a stored 0.5 is returned unchanged.
		return Float.isNaN(volume) ? 0 : volume;
	}

	public static void setSoundVolume(float value) {
		JsonUtil.setAttribute(getNode(true), "volume", value);
		Options.geti().invalidate();
	}

	/**
	 * Reads pass false, so they never add a node; writes pass true so the attribute has a node to
	 * go into.
	 */
	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "dream", create);
	}
}
