/*
 * Builds fallback season maps from latitude and maps a season of one climate onto another, all as
 * static functions.
 */
package yo.lib.model.location.climate;

/**
 * Climates and their seasons. Landscapes drawn for one climate map the seasons of another onto
 * theirs.
 */
public class ClimateUtil {
	public static final String DEFAULT = "default";
	public static final String MEDITERRANIAN = "mediterranian";

	private static final String NORTH = "03.01:spring/05.01:summer/09.15:autumn/11.01:naked/12.01:winter";
	private static final String SOUTH = "03.15:autumn/05.01:naked/06.01:winter/09.01:spring/11.01:summer";
	private static final String TROPIC = "01.01:summer";
	private static final float TROPIC_LATITUDE = 23.5f;

	/**
	 * Season map of a place the server gave none for, by latitude: north, south (half a year
	 * shifted) or tropic (always summer).
	 */
	public static SeasonMap createSeasonMap(float latitude) {
		// Latitudes strictly within 23.5 degrees of the equator are tropic: 10 or -10 gives summer
		// all year, while 23.5 does not.
		if (Math.abs(latitude) < TROPIC_LATITUDE) return SeasonMap.parse(TROPIC);
		// Otherwise the sign picks the map: 48 gives NORTH and -33 gives SOUTH.
		return SeasonMap.parse(latitude > 0 ? NORTH : SOUTH);
	}

	/**
	 * The season of climate "to" matching a season of climate "from"; null when it stays the
	 * same. A mediterranean winter has no snow, so it is bare.
	 */
	public static String reflectSeasonId(String from, String to, String seasonId) {
		if (DEFAULT.equals(from) && MEDITERRANIAN.equals(to) && SeasonMap.SEASON_WINTER.equals(seasonId)) {
			return SeasonMap.SEASON_NAKED;
		}
		// Every other pair of climates, or any other season, keeps the season unchanged.
		return null;
	}
}
