/*
 * Builds the location manager with its geo monitor, the licence manager, the weather icon picker
 * and the landscape and widget lists, then loads the saved options into them. Static helpers
 * answer edition questions through Host.geti() and build store links from the compile-time Store
 * choice. Landscape ids resolve through the location info collection.
 */
package yo.host.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoLibrary;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetInfos;

/**
 * The host's model: locations (with the geo monitor), the licence and the saved options.
 */
public class HostModel {
	public enum Edition { FREE, UNLIMITED }

	public enum Store { GOOGLE, AMAZON }

	/**
	 * Compile-time edition; LicenseManager.isFree() checks it before looking at the purchase flag.
	 */
	public static final Edition EDITION = Edition.FREE;
	public static final boolean ALLOW_CLIP = true;
	public static final boolean AVOID_STORE_LINKING = false;
	public static final String FREE_PACKAGE = "yo.app.free";
	public static final String UNLIMITED_PACKAGE = "yo.app";
	/**
	 * Shown for a location whose info names no landscape.
	 */
	public static final String DEFAULT_LANDSCAPE_ID = NativeLandscapes.ID_LANDSCAPE_VILLAGE;
	private LocationManager myLocationManager;
	private LicenseManager myLicenseManager;
	private WeatherIconPicker myWeatherIconPicker;
	private FavoriteLandscapes myFavoriteLandscapes = new FavoriteLandscapes();
	private WidgetInfos myWidgetInfos = new WidgetInfos();

	public HostModel(Context context) {
		myLocationManager = new LocationManager(context);
		// The monitor is given the manager, so the manager is created first.
		myLocationManager.setGeoLocationMonitor(new GoogleGeoLocationMonitor(myLocationManager, context));
		myLicenseManager = new LicenseManager();
		myWeatherIconPicker = new WeatherIconPicker();
		// Options load last because they read into myLocationManager. This constructor runs inside
		// Host.start(), and Host stores the model only after it returns, so code called from here
		// cannot reach it through Host.geti().getModel().
		Options.geti().load(new File(context.getFilesDir(), "options.json"), myLocationManager);
	}

	public static boolean isFree() {
		// Goes through the application singleton, so it answers only once Host has started and
		// stored its model.
		return Host.geti().getModel().getLicenseManager().isFree();
	}

	public static String getUnlimitedStorePageUrl() {
		return getStorePageUrl(UNLIMITED_PACKAGE);
	}

	public static String getShortStoreFreeUrl() {
		// Returns a web (https) address, unlike getStorePageUrl, which returns a store-app scheme.
		return Version.STORE == Store.AMAZON ? "https://www.amazon.com/gp/mas/dl/android?p=" + FREE_PACKAGE : "https://play.google.com/store/apps/details?id=" + FREE_PACKAGE;
	}

	private static String getStorePageUrl(String packageName) {
		return (Version.STORE == Store.AMAZON ? "amzn://apps/android?p=" : "market://details?id=") + packageName;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public LicenseManager getLicenseManager() {
		return myLicenseManager;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return myFavoriteLandscapes;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}

	public WidgetInfos getWidgetInfos() {
		return myWidgetInfos;
	}

	/**
	 * The landscape the location's info names, or the default one.
	 */
	public String getResolvedLandscapeStringForLocationId(String locationId) {
		// resolveId maps the requested id to the one the info collection is keyed by. A missing
		// info and an info with a null landscape both give the default.
		LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveId(locationId));
		String landscape = info != null ? info.getLandscape() : null;
		return landscape != null ? landscape : DEFAULT_LANDSCAPE_ID;
	}

	/**
	 * Deletes the photo that an imported picture landscape ("picture." plus the file name) was made from.
	 */
	public static void deletePictureLandscape(String landscapeId) {
		// The prefix is cut off by its length alone, so the id must start with PICTURE_ID_PREFIX.
		// A missing file only makes delete() return false.
		String name = landscapeId.substring(LandscapeInfo.PICTURE_ID_PREFIX.length());
		new File(Environment.getExternalStorageDirectory() + "/" + YoLibrary.landscapePictureCacheExternalStoragePath, name).delete();
	}
}
