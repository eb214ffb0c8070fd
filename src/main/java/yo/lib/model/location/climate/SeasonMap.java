/*
 * Keeps parallel lists of start codes (month times 100 plus day) and season ids. parse fills them,
 * getSeasonId finds the last start not after a date, and toString writes the map text back.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Date;

/**
 * Seasons over the year from a map like "02.25:naked/04.02:spring/05.02:summer/10.17:autumn":
 * each season starts on its MM.dd and lasts until the next entry, the last one running into the
 * next year. Season ids are interned, as callers compare them with ==.
 */
public class SeasonMap {
	public static final String SEASON_WINTER = "winter";
	public static final String SEASON_NAKED = "naked";
	public static final String SEASON_SPRING = "spring";
	public static final String SEASON_SUMMER = "summer";
	public static final String SEASON_AUTUMN = "autumn";

	private ArrayList<Integer> myStarts = new ArrayList<Integer>();
	private ArrayList<String> mySeasons = new ArrayList<String>();

	/**
	 * Entries must be in date order.
	 */
	public static SeasonMap parse(String text) {
		SeasonMap map = new SeasonMap();
		for (String entry : text.split("/")) {
			String[] parts = entry.trim().split(":");
			// Entries without exactly one colon are skipped; a start that is not a number makes
			// parseInt throw NumberFormatException.
			if (parts.length != 2) continue;
			String[] md = parts[0].split("\\.");
			map.myStarts.add(Integer.parseInt(md[0]) * 100 + Integer.parseInt(md[1]));
			map.mySeasons.add(parts[1].intern());
		}
		return map;
	}

	/**
	 * The season on the month and day of the given local date.
	 */
	public String getSeasonId(Date localDate) {
		int n = mySeasons.size();
		if (n == 0) return null;
		// Date.getMonth() counts from 0, hence the +1: June 15 gives 615.
		int code = (localDate.getMonth() + 1) * 100 + localDate.getDate();
		// Dates before the first start belong to the last season of the previous year. With the
		// NORTH map, February 10 (210) stops at the first start, 301, and gives winter.
		String result = mySeasons.get(n - 1);
		for (int i = 0; i < n; i++) {
			// Starts are in date order, so the first start after the date ends the search. For 615
			// in the NORTH map, 301 and 501 pass and 915 stops the search, giving summer.
			if (myStarts.get(i) > code) break;
			result = mySeasons.get(i);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < mySeasons.size(); i++) {
			int start = myStarts.get(i);
			if (i != 0) b.append('/');
			b.append(String.format("%02d.%02d:%s", start / 100, start % 100, mySeasons.get(i)));
		}
		return b.toString();
	}
}
