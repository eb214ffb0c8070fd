/*
 * Turns location ids into the single form used as keys, so the same place given in two forms is
 * found once.
 */
package yo.lib.model.location;

public class LocationUtil {
	/**
	 * Geonames ids may come as "gn:123"; the bare "123" is the normal form. Special ids ("#home",
	 * "auto") pass unchanged.
	 */
	public static String normalizeId(String id) {
		if (id == null) return null;
		if (id.startsWith("gn:")) return id.substring(3);
		return id;
	}
}
