/*
 * Builds a Location named "App" on the host's location manager and a MomentModel tied to that
 * location, so the moment follows the location.
 */
package yo.app.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The app window's model: the shown location and its moment. Created on the GL thread.
 */
public class AppModel {
	private Location myLocation;
	private MomentModel myMomentModel;

	public AppModel() {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "App");
		myMomentModel = new MomentModel(myLocation, "App");
	}

	/**
	 * Order matters: weather update stops while the location still exists, the moment model goes
	 * before the location it uses, and after this the getters return null.
	 */
	public void dispose() {
		// setWeatherAutoUpdate reads myLocation, so it must run before the location is nulled
		// below.
		setWeatherAutoUpdate(false);
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	/** Current and forecast weather of the shown location reload on their own while on. */
	public void setWeatherAutoUpdate(boolean value) {
		myLocation.weather.current.setAutoUpdate(value);
		myLocation.weather.forecast.setAutoUpdate(value);
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}
}
