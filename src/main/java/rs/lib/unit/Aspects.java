/*
 * Parallel arrays of aspect ids and their display titles, with a lookup from id to title.
 */
package rs.lib.unit;

/**
 * The measured quantities a unit system sets units for. "pressureLevel" is not a unit but the
 * choice of sea or location level pressure, shown among them.
 */
public class Aspects {
	/**
	 * ALL and TITLES must keep the same length and order. getTitle() reads TITLES at the index
	 * found in ALL and returns null for an unknown id.
	 */
	public static final String[] ALL = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
	/** Titles in the order of ALL. */
	public static final String[] TITLES = {"Temperature", "Wind speed", "Pressure", "Pressure level", "Visibility", "Precipitation"};

	public static String getTitle(String aspect) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].equals(aspect)) return TITLES[i];
		}
		return null;
	}
}
