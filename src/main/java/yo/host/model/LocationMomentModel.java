/*
 * Pairs a named Location, tied to the shared location manager, with a MomentModel built on it, and
 * tears both down together in dispose().
 */
package yo.host.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * A location of its own with its moment, apart from the app window's (notification, widget,
 * wallpaper); the name tells them apart. Disposing stops the weather updates.
 */
public class LocationMomentModel {
	private Location myLocation;
	private MomentModel myMomentModel;

	/** locationId: the location to show at once, or null to leave it to the owner. */
	public LocationMomentModel(String name, String locationId) {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), name);
		if (locationId != null) myLocation.setLocationId(locationId);
		// The moment model is made from the location, so the location and its optional id come
		// first.
		myMomentModel = new MomentModel(myLocation, name);
	}

	public void dispose() {
		// Auto updates are switched off before the models are disposed. Afterwards both getters
		// return null, so the object cannot be used again.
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
