/*
 * Reads and writes boolean switches in the options tree's "debug" node; every setter marks the
 * options for saving.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Developer switches, all off by default.
 */
public class OptionsDebug {
	public static boolean isDebugMode() {
		return get("debugMode");
	}

	public static void setDebugMode(boolean value) {
		set("debugMode", value);
	}

	public static boolean isFpsCounterVisible() {
		return get("fpsCounter");
	}

	public static void setFpsCounterVisible(boolean value) {
		set("fpsCounter", value);
	}

	public static boolean isPanelVisible() {
		return get("panel");
	}

	public static void setPanelVisible(boolean value) {
		set("panel", value);
	}

	/**
	 * Read-only here, like isCopyrightBarHidden: there is no setter for these two keys.
	 */
	public static boolean isVirtualReality() {
		return get("virtualReality");
	}

	public static boolean isCopyrightBarHidden() {
		return get("hideCopyrightBar");
	}

	private static boolean get(String name) {
		// Reads without creating the node, so a missing node or key gives false and the tree is
		// left unchanged.
		return JsonUtil.getBoolean(getNode(false), name, false);
	}

	private static void set(String name, boolean value) {
		// Creates the node on demand before writing, then invalidate() queues the save.
		JsonUtil.setAttribute(getNode(true), name, value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "debug", create);
	}
}
