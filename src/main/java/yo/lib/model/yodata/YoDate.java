/*
 * Holds a moment that TimeUtil parses from the ISO "value" attribute of a server node, and prints
 * it back in the same ISO form, or "null" when unset.
 */
package yo.lib.model.yodata;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * A GMT time read from the server's {"value": "2024-05-01T12:00:00Z"} node.
 */
public class YoDate {
	public Date value;

	public void reflectJson(JSONObject json) {
		value = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(json, "value"));
	}

	@Override
	public String toString() {
		return value == null ? "null" : TimeUtil.formatIsoDateAndTime(value);
	}
}
