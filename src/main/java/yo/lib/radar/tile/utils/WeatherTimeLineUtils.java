/*
 * Holds the location category and layer enums that WSUtils fields use.
 */
package yo.lib.radar.tile.utils;

public class WeatherTimeLineUtils {
	public enum LocationCategory {
		CANADA, UNITED_STATES, OTHER
	}

	public enum Layer {
		RAIN;
	}
}
