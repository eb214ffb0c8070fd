/*
 * A YoNumber pressure whose trend is kept in step with the value: copying, clearing and reading
 * JSON all handle the trend too.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoNumber;

/**
 * Pressure in mbar, with its trend in mbar per 3 hours (NaN when unknown).
 */
public class Pressure extends YoNumber {
	public float trend = Float.NaN;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		// Copying from a plain YoNumber resets the trend to NaN.
		trend = n instanceof Pressure ? ((Pressure) n).trend : Float.NaN;
	}

	@Override
	public void clear() {
		super.clear();
		trend = Float.NaN;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json != null) trend = JsonUtil.getFloat(json, "trend");
	}
}
