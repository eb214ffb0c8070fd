/*
 * Keeps the wallpaper inspector's visible flag in an "inspector" object inside the wallpaper
 * options node, read as false when nothing is stored.
 */
package yo.wallpaper.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * The wallpaper's inspector is hidden until the user turns it on.
 */
public class OptionsWallpaperInspector {
	public static boolean isVisible() {
		return JsonUtil.getBoolean(getNode(false), "visible", false);
	}

	public static void setVisible(boolean value) {
		// Writing asks for the node with create true, so the "inspector" object is made on first
		// use.
		JsonUtil.setAttribute(getNode(true), "visible", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(OptionsWallpaper.getNode(create), "inspector", create);
	}
}
