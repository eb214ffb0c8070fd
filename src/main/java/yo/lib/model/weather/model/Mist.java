/*
 * Mist state that is copied between weathers or read from the server's mist node; reflectJson
 * interns the string so that == comparisons with literals work.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * type: "fog", "mist" or "haze", null when there is none. Interned, as callers compare with ==.
 */
public class Mist {
	public String type;

	public void clear() {
		type = null;
	}

	public void setContent(Mist m) {
		type = m.type;
	}

	public void reflectJson(JSONObject json) {
		String s = JsonUtil.getAttribute(json, "type");
		type = s == null ? null : s.intern();
	}
}
