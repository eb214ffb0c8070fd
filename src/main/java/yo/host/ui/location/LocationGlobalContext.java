package yo.host.ui.location;

import java.io.Serializable;

/**
 * What the location screens hand on to each other through intent extras; the organizer passes it
 * unchanged to the properties screen.
 */
public class LocationGlobalContext implements Serializable {
}
