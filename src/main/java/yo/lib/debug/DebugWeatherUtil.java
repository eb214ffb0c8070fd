/*
 * Rewrites the time attributes of cached weather JSON in place. It either stamps the current node
 * with now or moves every forecast time by the same whole number of days.
 */
package yo.lib.debug;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * Makes canned weather nodes (as WeatherCache keeps them) look fresh for screenshots and promo
 * shots.
 */
public class DebugWeatherUtil {

	/**
	 * The current weather node's update time becomes now (GMT).
	 */
	public static void adjustCurrentDomStartTime(JSONObject json, Date nowGmt) {
		JsonUtil.setAttribute(JsonUtil.getJson(json, "updateTime", true), "value", TimeUtil.formatIsoDateAndTime(nowGmt));
	}

	/**
	 * All forecast times move by whole days so that the first interval falls on today in the
	 * given time zone; the hours of the day stay.
	 */
	public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
		JSONObject intervals = JsonUtil.getJson(json, "intervals");
		JSONArray a = JsonUtil.getArray(intervals, "interval");
		// A node with no intervals, or whose first start cannot be parsed, is left untouched.
		if (a == null || a.length() == 0) return;
		Date first = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(a.optJSONObject(0), "start"));
		if (first == null) return;
		// The local-time conversion works on a clone of first, leaving the parsed date itself
		// alone.
		Date firstLocal = TimeUtil.toLocalTime(TimeUtil.clone(first), timeZone);
		long days = TimeUtil.getDayDelta(TimeUtil.createLocalTime(timeZone), firstLocal);
		// Whole days keep the hour of day: a shift of 2 days is 2 * MS_IN_DAY, turning 09:00 into
		// 09:00 two days later.
		long shiftMs = days * TimeUtil.MS_IN_DAY;
		for (int i = 0; i < a.length(); i++) {
			shift(a.optJSONObject(i), "start", shiftMs);
			shift(a.optJSONObject(i), "finish", shiftMs);
		}
		// The overall finish and the update time move by the same amount, so they stay in step
		// with the intervals.
		shift(intervals, "finish", shiftMs);
		shift(JsonUtil.getJson(json, "updateTime"), "value", shiftMs);
	}

	private static void shift(JSONObject json, String name, long ms) {
		Date d = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(json, name));
		// A missing or unparsable attribute is skipped rather than rewritten.
		if (d == null) return;
		d.setTime(d.getTime() + ms);
		JsonUtil.setAttribute(json, name, TimeUtil.formatIsoDateAndTime(d));
	}
}
