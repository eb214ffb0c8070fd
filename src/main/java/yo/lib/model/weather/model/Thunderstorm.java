/*
 * Thunderstorm flag kept as the server's string. have() is true only for "yes", so "no" and null
 * both mean no storm, while isProvided tells the two apart.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * "yes" or "no" from the server; null when not provided.
 */
public class Thunderstorm {
	public String value;

	public boolean isProvided() {
		return value != null;
	}

	public boolean have() {
		return "yes".equals(value);
	}

	public void setValue(boolean b) {
		value = b ? "yes" : "no";
	}

	public void clear() {
		value = null;
	}

	public void setContent(Thunderstorm t) {
		value = t.value;
	}

	public void reflectJson(JSONObject json) {
		String s = JsonUtil.getAttribute(json, "value");
		value = s == null ? null : s.intern();
	}
}
