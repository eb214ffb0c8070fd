package yo.wallpaper;

/**
 * The wallpaper settings as opened from the app's settings; its own manifest entry keeps it apart
 * from the one the wallpaper picker opens.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
