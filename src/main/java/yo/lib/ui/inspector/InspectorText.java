/*
 * Builds the strings that the inspector lines and parts show, from a Weather or a MomentModel.
 * Every method is static and keeps no state. Weather values go through UnitManager for the user's
 * units, and labels go through RsLocale. A null return hides a line, and "?" shows a value as
 * unknown.
 */
package yo.lib.ui.inspector;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.astro.RiseSetTime;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

/**
 * Texts of the inspector lines and parts, shared by the classic and the phone inspector. Values
 * are in the user's units; null means the line has nothing to show.
 */
public class InspectorText {
	/**
	 * The phases run from new moon through waxing to waning, so index i stands for the part of the
	 * month around i/8.
	 */
	private static final String[] MOON_PHASES = {"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
			"Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};

	public static String temperature(Weather w) {
		// The temperature never returns null: a missing weather, an error or an unprovided value
		// all give "?".
		if (!w.have || w.temperature.error != null || !w.temperature.isProvided()) return "?";
		return UnitManager.geti().formatAspect("temperature", w.temperature.getValue(), true);
	}

	public static String description(Weather w) {
		String s = w.sky.description.getValue();
		// An empty or absent description hides the line; any other is translated through
		// SkyDescriptionLocale.
		return s == null || s.length() == 0 ? null : SkyDescriptionLocale.get(s);
	}

	public static String windValue(Weather w) {
		String dir = WeatherUtil.formatWindDirection(w);
		// An empty direction drops the leading space, so the text is then just the speed.
		String s = (dir.length() == 0 ? "" : dir + " ") + WeatherUtil.formatWindSpeed(w);
		YoNumber gusts = w.wind.gustsSpeed;
		// Gusts are added only when reported and when the wind is not calm.
		if (gusts.isProvided() && !w.wind.speed.calm) {
			s += ", " + RsLocale.get("gusts") + " " + UnitManager.geti().formatAspect("wind_speed", gusts.getValue());
		}
		return s;
	}

	public static String feelsLike(Weather w) {
		return titled("Feels like", w.feelsLikeTemperature, "temperature");
	}

	public static String dewPoint(Weather w) {
		return titled("Dew point", w.dewPoint, "temperature");
	}

	public static String humidity(Weather w) {
		if (!w.humidity.isProvided()) return null;
		// Humidity is rounded to a whole percent, e.g. 67.6 gives "Humidity 68%".
		return RsLocale.get("Humidity") + " " + Math.round(w.humidity.getValue()) + "%";
	}

	public static String visibility(Weather w) {
		if (!w.visibility.isProvided()) return null;
		String value = w.visibility.isUnlimited() ? RsLocale.get("Unlimited")
				: UnitManager.geti().formatAspect("distance", w.visibility.getDistance());
		return RsLocale.get("Visibility") + " " + value;
	}

	public static String updateTime(Weather w) {
		String s = WeatherUtil.formatUpdateTime(w);
		return s.length() == 0 ? null : s;
	}

	public static String sunrise(MomentModel m) {
		RiseSetTime t = m.day.getSunRiseSetTime();
		// A missing rise time prints "?" instead of hiding the line, and sunset does the same for
		// the set time.
		return RsLocale.get("Sunrise") + " " + formatTime(t == null ? null : t.getRiseTime());
	}

	public static String sunset(MomentModel m) {
		RiseSetTime t = m.day.getSunRiseSetTime();
		return RsLocale.get("Sunset") + " " + formatTime(t == null ? null : t.getSetTime());
	}

	/**
	 * Hours and minutes from sunrise to sunset, e.g. "Day length 13:05"; null on a polar day or night.
	 */
	public static String dayLength(MomentModel m) {
		RiseSetTime t = m.day.getSunRiseSetTime();
		// If either time is missing there is no sunrise or sunset that day, so there is no length
		// to show.
		if (t == null || t.getRiseTime() == null || t.getSetTime() == null) return null;
		// The span is counted in whole minutes; long division truncates toward zero.
		long min = (t.getSetTime().getTime() - t.getRiseTime().getTime()) / TimeUtil.MS_IN_MINUTE;
		// A negative span means the set time is stored before the rise time, and adding a day
		// gives the span across midnight; e.g. rise 20:00 and set 09:00 give -660, then 780, shown
		// as 13:00.
		if (min < 0) min += 24 * 60;
		return RsLocale.get("Day length") + " " + min / 60 + ":" + TimeUtil.zeroPad((int) (min % 60));
	}

	/**
	 * One of eight named phases, each centred on its part of the lunar month.
	 */
	public static String moonPhase(MomentModel m) {
		// The astro state is brought up to date before its moon fields are read.
		m.astro.apply();
		if (m.astro.sunMoonState.moonPosition == null) return null;
		// Adding 0.5 rounds the phase to the nearest eighth, and % 8 folds the last half-eighth
		// back to New moon; e.g. 0.97 gives floor(8.26) = 8, then 0.
		int i = (int) Math.floor(m.astro.sunMoonState.moonPhase * 8 + 0.5) % 8;
		return RsLocale.get("Moon") + " " + RsLocale.get(MOON_PHASES[i]);
	}

	public static String formatTime(Date time) {
		// A null time prints "?".
		return time == null ? "?" : RsSystemContext.geti().getTimeFormat().format(time, false, true);
	}

	private static String titled(String title, YoNumber n, String aspect) {
		// Shared by feels-like and dew point: an unreported value hides the line.
		if (!n.isProvided()) return null;
		return RsLocale.get(title) + " " + UnitManager.geti().formatAspect(aspect, n.getValue(), true);
	}
}
