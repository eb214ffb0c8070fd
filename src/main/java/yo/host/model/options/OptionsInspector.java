/*
 * Keeps one flag, "visible", in the options tree's "inspector" node, false when absent; setting it
 * creates the node and queues a save.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The inspector starts folded, so its guide can show it to a new user.
 */
public class OptionsInspector {
	public static boolean isVisible() {
		return JsonUtil.getBoolean(getNode(false), "visible", false);
	}

	public static void setVisible(boolean value) {
		JsonUtil.setAttribute(getNode(true), "visible", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "inspector", create);
	}
}
