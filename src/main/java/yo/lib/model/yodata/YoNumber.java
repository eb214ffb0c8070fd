/*
 * Holds one number and its server error text, with NaN as the empty value that clear leaves
 * behind.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather number read from the server's {"value": "12.3"} node. NaN means "not provided".
 */
public class YoNumber {
	public float value = Float.NaN;
	public String error;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public boolean isProvided() {
		return !Float.isNaN(value);
	}

	public void setNumber(YoNumber n) {
		value = n.value;
		error = n.error;
	}

	public void clear() {
		value = Float.NaN;
		error = null;
	}

	/**
	 * t=0 keeps this value, t=1 gives the other; an unknown side leaves this unchanged.
	 */
	public void interpolate(YoNumber n, float t) {
		if (!isProvided() || !n.isProvided()) return;
		// E.g. value 10, other 20, t 0.25 gives 10 + 10 * 0.25 = 12.5.
		value = value + (n.value - value) * t;
	}

	public void reflectJson(JSONObject json) {
		// A null node leaves the number cleared: NaN with no error.
		clear();
		if (json == null) return;
		value = JsonUtil.getFloat(json, "value");
		error = JsonUtil.getAttribute(json, "error");
	}

	@Override
	public String toString() {
		// An error is printed in place of the number.
		return error != null ? "error=" + error : Float.toString(value);
	}
}
