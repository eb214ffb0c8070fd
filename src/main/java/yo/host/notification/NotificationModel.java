package yo.host.notification;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The notification's own location and moment, apart from the app window's.
 */
public class NotificationModel {
	private Location myLocation;
	private MomentModel myMomentModel;

	public NotificationModel() {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "Notification");
		myMomentModel = new MomentModel(myLocation, "Notification");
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
