/*
 * Pairs a location id with its display name, read once at construction from the shared location
 * info collection; its string form falls back to the id.
 */
package yo.host.ui.location.organizer;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * A row of the organizer list: the location id and the name shown, taken from the known info.
 */
public class LocationOrganizerItem {
	public String locationId;
	public String name;

	public LocationOrganizerItem(String locationId) {
		this.locationId = locationId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// The name stays null when the collection does not know the id.
		if (info != null) name = info.getName();
	}

	@Override
	public String toString() {
		return name != null ? name : locationId;
	}
}
