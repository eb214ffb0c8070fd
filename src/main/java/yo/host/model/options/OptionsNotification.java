/*
 * Three booleans in the options tree's "notification" node. Each reads true when absent, and each
 * setter creates the node and queues a save.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather notification: on, with the temperature, shown on the lock screen by default.
 */
public class OptionsNotification {
	public static boolean isNotificationsEnabled() {
		return JsonUtil.getBoolean(getNode(false), "enabled", true);
	}

	public static void setNotificationsEnabled(boolean value) {
		set("enabled", value);
	}

	public static boolean isTemperatureEnabled() {
		return JsonUtil.getBoolean(getNode(false), "temperature", true);
	}

	public static void setTemperatureEnabled(boolean value) {
		set("temperature", value);
	}

	public static boolean showOnLockScreen() {
		// Reads the key "lockScreen", true when the node or key is missing.
		return JsonUtil.getBoolean(getNode(false), "lockScreen", true);
	}

	public static void setShowOnLockScreen(boolean value) {
		set("lockScreen", value);
	}

	private static void set(String name, boolean value) {
		JsonUtil.setAttribute(getNode(true), name, value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		// Getters pass false so reading never adds an empty node to the saved file.
		return JsonUtil.getJson(Options.geti().getJson(), "notification", create);
	}
}
