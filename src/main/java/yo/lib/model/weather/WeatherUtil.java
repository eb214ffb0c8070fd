/*
 * Static helpers that turn Weather values into display strings through UnitManager and RsLocale,
 * plus a rain-rate rule and the weather's age. Missing values give empty text or "?", depending on
 * the method, so callers can show the result without their own checks.
 */
package yo.lib.model.weather;

import java.util.Date;

import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import yo.lib.model.weather.model.Weather;

/**
 * Texts for weather values in the user's units, and small weather rules.
 */
public class WeatherUtil {
	/**
	 * Eight compass points clockwise from north, one per 45 degrees; DIRECTION_NAMES keeps the
	 * same order.
	 */
	private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final String[] DIRECTION_NAMES = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};

	/**
	 * Light under 2.5 mm/h, regular under 7.6 mm/h, heavy above.
	 */
	public static String mapRainRateToIntensity(float rate) {
		if (rate < 2.5f) return "light";
		if (rate < 7.6f) return "regular";
		return "heavy";
	}

	public static String formatTemperature(Weather w, boolean addUnit) {
		return formatTemperature(w, addUnit, false);
	}

	/**
	 * Empty when no temperature is known, or "?" with questionIfMissing.
	 */
	public static String formatTemperature(Weather w, boolean addUnit, boolean questionIfMissing) {
		// Needs both the weather's have flag and a provided temperature.
		if (!w.have || !w.temperature.isProvided()) return questionIfMissing ? "?" : "";
		return UnitManager.geti().formatAspect("temperature", w.temperature.getValue(), addUnit);
	}

	public static String formatPressureValue(Weather w) {
		return UnitManager.geti().formatAspect("pressure", w.pressure.getValue());
	}

	public static String formatWindSpeed(Weather w) {
		if (!w.wind.speed.isProvided()) return "?";
		// Calm is checked only after the provided check, so "Calm" shows only when a speed was
		// given.
		if (w.wind.speed.calm) return RsLocale.get("Calm");
		return UnitManager.geti().formatAspect("wind_speed", w.wind.speed.getValue());
	}

	public static String formatWindDirection(Weather w) {
		// Variable wins even when no degrees are provided.
		if (w.wind.direction.variable) return RsLocale.get("Variable");
		if (!w.wind.direction.isProvided()) return "";
		return formatWindDirection(w.wind.direction.getValue(), true, false);
	}

	/**
	 * E.g. 300 degrees gives "NW", long "Northwest"; withDegrees appends " 300°".
	 */
	public static String formatWindDirection(float degrees, boolean isShort, boolean withDegrees) {
		// Normalizes to 0..360, negatives included, then rounds to the nearest sector: 350 gives
		// 7.78, rounded to 8 and wrapped to 0 = N; -30 becomes 330 and gives 7 = NW.
		int i = Math.round(((degrees % 360 + 360) % 360) / 45f) % 8;
		String result = isShort ? RsLocale.get(DIRECTIONS[i]) : RsLocale.get(DIRECTION_NAMES[i]);
		if (withDegrees) result += " " + Math.round(degrees) + "°";
		return result;
	}

	/**
	 * Age of the weather's update time in whole seconds, -1 when unknown.
	 */
	public static long getWeatherAgeSec(Weather w) {
		Date updated = w.updateTime.value;
		if (updated == null) return -1;
		// Clamped at 0, so an update time ahead of the clock reads as just updated.
		return Math.max(0, (TimeUtil.createGmt().getTime() - updated.getTime()) / 1000);
	}

	public static String formatUpdateTime(Weather w) {
		long age = getWeatherAgeSec(w);
		if (age == -1) return "";
		return RsLocale.get("Updated") + " " + TimeUtil.formatAge(age);
	}
}
