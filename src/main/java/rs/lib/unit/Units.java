/*
 * Two lookups from unit id to display text, both built once in the static block; an unknown id is
 * shown as it is.
 */
package rs.lib.unit;

import java.util.HashMap;
import java.util.Map;

/**
 * Display texts of the unit ids used in UnitMap.
 */
public class Units {
	private static final Map<String, String> POSTFIXES = new HashMap<String, String>();
	private static final Map<String, String> SHORT_NAMES = new HashMap<String, String>();

	static {
		// The array holds pairs of id and then text, and its length must stay even because the
		// loop reads i + 1.
		String[] postfixes = {"c", "°C", "f", "°F", "m", "m", "km", "km", "foot", "ft", "mile", "mi",
				"mm", "mm", "in", "\"", "mps", "m/s", "kph", "km/h", "mph", "mph", "knot", "kn",
				"beaufort", "bft", "mbar", "mbar", "hpa", "hPa"};
		for (int i = 0; i < postfixes.length; i += 2) {
			POSTFIXES.put(postfixes[i], postfixes[i + 1]);
		}
		// Short names start as copies of the postfixes and then override two of them: "beaufort"
		// has the postfix "bft" but the short name "Beaufort".
		SHORT_NAMES.putAll(POSTFIXES);
		SHORT_NAMES.put("in", "in");
		SHORT_NAMES.put("beaufort", "Beaufort");
	}

	/**
	 * The text put after a value, e.g. "km/h"; the unit id itself when unknown.
	 */
	public static String getPostfix(String unit) {
		String s = POSTFIXES.get(unit);
		return s == null ? unit : s;
	}

	/**
	 * The unit's name in lists, e.g. "in" where the postfix is the inch sign.
	 */
	public static String getShortName(String unit) {
		String s = SHORT_NAMES.get(unit);
		return s == null ? unit : s;
	}
}
