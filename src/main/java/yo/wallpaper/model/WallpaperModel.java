/*
 * A LocationMomentModel configured entirely in its constructor. The wallpaper engine creates it
 * when the GL surface first appears and disposes it in onDestroy.
 */
package yo.wallpaper.model;

import yo.host.model.LocationMomentModel;

/**
 * The wallpaper's model: the shown location and its moment, with weather kept up to date. Created
 * on the GL thread.
 */
public class WallpaperModel extends LocationMomentModel {
	public WallpaperModel() {
		super("Wallpaper", null);
		getLocation().weather.current.setAutoUpdate(true);
		getLocation().weather.forecast.setAutoUpdate(true);
	}
}
