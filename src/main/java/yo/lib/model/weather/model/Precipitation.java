/*
 * Precipitation for one weather: reflectJson fills it from the server node, setContent copies
 * another, and clear empties it. A null mode means not provided, while mode "no" means provided
 * but dry, so isProvided and have differ on it.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * mode: "no", "rain", "snow", "sleet", "hail" (null when unknown); intensity: "light", "regular",
 * "heavy"; rate in mm/h. Strings are interned, as callers compare them with ==.
 */
public class Precipitation {
	public String mode;
	public String intensity;
	public float rate = Float.NaN;
	public String error;

	/**
	 * The debug panel marks "no debug precipitation" with error "notProvided".
	 */
	public boolean isProvided() {
		// Mode "no" counts as provided; only a null mode or the debug marker does not.
		return mode != null && !"notProvided".equals(error);
	}

	public boolean have() {
		// Also false for a null mode, so unknown precipitation reads as none.
		return mode != null && !"no".equals(mode);
	}

	public boolean isRain() {
		return "rain".equals(mode);
	}

	public boolean isSnow() {
		return "snow".equals(mode);
	}

	public boolean isHail() {
		return "hail".equals(mode);
	}

	public void clear() {
		mode = null;
		intensity = null;
		rate = Float.NaN;
		error = null;
	}

	public void setContent(Precipitation p) {
		mode = p.mode;
		intensity = p.intensity;
		rate = p.rate;
		error = p.error;
	}

	public void reflectJson(JSONObject json) {
		// Cleared first, so a null node leaves every field unknown and rate NaN.
		clear();
		if (json == null) return;
		mode = intern(JsonUtil.getAttribute(json, "mode"));
		intensity = intern(JsonUtil.getAttribute(json, "intensity"));
		// The rate is read from the value inside the "amount" child node.
		rate = JsonUtil.getFloat(JsonUtil.getJson(json, "amount"), "value");
		error = JsonUtil.getAttribute(json, "error");
	}

	private static String intern(String s) {
		return s == null ? null : s.intern();
	}

	@Override
	public String toString() {
		return "mode=" + mode + ", intensity=" + intensity + ", rate=" + rate;
	}
}
