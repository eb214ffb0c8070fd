/*
 * Static helpers that read a cached request node's JSON: the HTTP age header, the download time
 * and nextUpdateSec. WeatherManager.needWeatherUpdate passes the current GMT time to isExpired to
 * decide whether to load again.
 */
package yo.lib.model.weather;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * Reads the bookkeeping WeatherCache keeps in a request node.
 */
public class RequestNodeAccess {
	/**
	 * Weather is reloaded this long after the server made it.
	 */
	public static final long UPDATE_INTERVAL_SEC = 30 * 60;
	/**
	 * Floor for getUpdateDelaySec, so an answer already older than the interval is not reloaded
	 * with no delay at all.
	 */
	private static final long MIN_UPDATE_DELAY_SEC = 60;

	/**
	 * How old the server's answer was when it was downloaded ("httpHeaders/age"), 0 if unknown.
	 */
	public static long getHttpCacheAgeSec(JSONObject node) {
		int age = JsonUtil.getInt(JsonUtil.getJson(node, "httpHeaders"), "age", 0);
		// A negative header value is clamped to 0.
		return Math.max(0, age);
	}

	public static Date parseDownloadTimeGmt(JSONObject node) {
		return TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(node, "downloadTime"));
	}

	/**
	 * Delay after the download time, e.g. an answer 10 min old when downloaded is reloaded 20 min
	 * later; never under a minute.
	 */
	public static long getUpdateDelaySec(long cacheAgeSec) {
		// An answer 1790 s old gives 1800 - 1790 = 10, which is raised to 60.
		return Math.max(MIN_UPDATE_DELAY_SEC, UPDATE_INTERVAL_SEC - cacheAgeSec);
	}

	/**
	 * True when there is no usable node: none, an error, no download time, or older than its
	 * "nextUpdateSec".
	 */
	public static boolean isExpired(JSONObject node, Date nowGmt) {
		if (node == null || JsonUtil.getJson(node, "error") != null) return true;
		Date downloadTime = parseDownloadTimeGmt(node);
		if (downloadTime == null) return true;
		// Without nextUpdateSec a node lasts UPDATE_INTERVAL_SEC; because the check uses >=, a
		// node exactly 1800 s old already counts as expired.
		long next = JsonUtil.getInt(node, "nextUpdateSec", (int) UPDATE_INTERVAL_SEC);
		return nowGmt.getTime() - downloadTime.getTime() >= next * 1000L;
	}
}
