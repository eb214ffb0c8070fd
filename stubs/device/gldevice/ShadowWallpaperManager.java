/*
 * Stands in for Robolectric's own WallpaperManager shadow, which names an API 36 class
 * (android.app.wallpaper.WallpaperDescription) and so cannot load on sdk 35. This device has no
 * live wallpaper shown. Register it: robolectric.properties "shadows=...,gldevice.ShadowWallpaperManager".
 */
package gldevice;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}
}
