/*
 * A LocationMomentModel named "Notification" whose location id is left unset at construction.
 */
package yo.host.notification;

import yo.host.model.LocationMomentModel;

/**
 * The notification's own location and moment, apart from the app window's.
 */
public class NotificationModel extends LocationMomentModel {
	public NotificationModel() {
		super("Notification", null);
	}
}
