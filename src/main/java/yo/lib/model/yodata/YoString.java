/*
 * Holds one word and its server error text; null means not provided. Reading from JSON goes
 * through setValue, so words from the server are interned.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather word read from the server's {"value": "overcast"} node. Values are interned, as callers
 * compare them with ==.
 */
public class YoString {
	public String value;
	public String error;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? null : value.intern();
	}

	public void setString(YoString s) {
		// Copies the reference as it stands; it is not interned again here.
		value = s.value;
		error = s.error;
	}

	public boolean isProvided() {
		return value != null;
	}

	public void clear() {
		value = null;
		error = null;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		setValue(JsonUtil.getAttribute(json, "value"));
		error = JsonUtil.getAttribute(json, "error");
	}

	@Override
	public String toString() {
		return error != null ? "error=" + error : value;
	}
}
