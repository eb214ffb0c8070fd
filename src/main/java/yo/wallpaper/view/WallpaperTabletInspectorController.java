/*
 * Holds the wallpaper model and builds a ClassicInspector over its moment model when asked.
 */
package yo.wallpaper.view;

import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

/**
 * Makes the wallpaper's weather inspector on demand.
 */
public class WallpaperTabletInspectorController {
	private WallpaperModel myModel;
	private ClassicInspector myView;

	public WallpaperTabletInspectorController(WallpaperModel model) {
		myModel = model;
	}

	/**
	 * Each call builds a new inspector and replaces the stored one; getView returns null before
	 * the first call.
	 */
	public ClassicInspector createView() {
		myView = new ClassicInspector(myModel.getMomentModel());
		return myView;
	}

	public ClassicInspector getView() {
		return myView;
	}
}
