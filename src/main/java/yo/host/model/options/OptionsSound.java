/*
 * Keeps the volume in the options tree's "sound" node; setting it queues a save.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Volume 0..1, full by default.
 */
public class OptionsSound {
	public static float getVolume() {
		float volume = JsonUtil.getFloat(getNode(false), "volume");
		// A NaN from getFloat, as for a missing value, maps to 1; a stored 0.0 stays 0.
		return Float.isNaN(volume) ? 1f : volume;
	}

	public static void setVolume(float value) {
		JsonUtil.setAttribute(getNode(true), "volume", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "sound", create);
	}
}
