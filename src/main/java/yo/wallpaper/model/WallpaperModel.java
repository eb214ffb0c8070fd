package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The wallpaper's model: the shown location and its moment, with weather kept up to date. Created
 * on the GL thread.
 */
public class WallpaperModel {
	private Location myLocation;
	private MomentModel myMomentModel;

	public WallpaperModel() {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "Wallpaper");
		myMomentModel = new MomentModel(myLocation, "Wallpaper");
		myLocation.weather.current.setAutoUpdate(true);
		myLocation.weather.forecast.setAutoUpdate(true);
	}

	public void dispose() {
		myLocation.weather.current.setAutoUpdate(false);
		myLocation.weather.forecast.setAutoUpdate(false);
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}
}
