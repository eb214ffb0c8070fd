/*
 * Reads and writes HUD flags in the options tree's "ui" node; only fullHud has a setter.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * HUD options: full or compact HUD, and which HUD components show (all by default).
 */
public class OptionsUi {
	public static boolean isFullHud() {
		return JsonUtil.getBoolean(getNode(false), "fullHud", true);
	}

	public static void setFullHud(boolean value) {
		JsonUtil.setAttribute(getNode(true), "fullHud", value);
		Options.geti().invalidate();
	}

	public static boolean isComponentVisible(String name) {
		// Looks up the path "component/" + name below the ui node and reads its "visible" flag,
		// true when anything along the path is missing.
		return JsonUtil.getBoolean(JsonUtil.getJson(getNode(false), "component/" + name), "visible", true);
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "ui", create);
	}
}
