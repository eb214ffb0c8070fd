/*
 * Holds a wind reading taken from a server node: speed with a calm flag, gust speed, and direction
 * with a variable flag. Each is a YoNumber whose NaN means not provided. Direction overrides
 * interpolation so that it goes round the circle the short way.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed and gusts in m/s, direction in degrees (where the wind blows from).
 */
public class Wind {

	public static class Speed extends YoNumber {
		public boolean calm;

		@Override
		public void clear() {
			super.clear();
			calm = false;
		}

		@Override
		public void reflectJson(JSONObject json) {
			super.reflectJson(json);
			calm = JsonUtil.getBoolean(json, "calm", false);
			// A calm report without a number becomes speed 0, so readers get a usable value; a
			// number that is given is kept.
			if (calm && !isProvided()) value = 0;
		}
	}

	public static class Direction extends YoNumber {
		public boolean variable;

		@Override
		public void clear() {
			super.clear();
			variable = false;
		}

		@Override
		public void reflectJson(JSONObject json) {
			super.reflectJson(json);
			variable = JsonUtil.getBoolean(json, "variable", false);
		}

		/**
		 * Turns the short way round, e.g. from 350 to 10 through 0.
		 */
		@Override
		public void interpolate(YoNumber n, float t) {
			if (!isProvided() || !n.isProvided()) return;
			// d is the signed shortest turn, in -180..180. E.g. from 350 towards 10: (-340 % 360 +
			// 540) % 360 - 180 = 20, and t 0.5 gives (360 % 360 + 360) % 360 = 0. The double
			// modulo keeps the result in 0..360, since Java's % keeps the sign of the left side.
			float d = ((n.value - value) % 360 + 540) % 360 - 180;
			value = ((value + d * t) % 360 + 360) % 360;
		}
	}

	public Speed speed = new Speed();
	public YoNumber gustsSpeed = new YoNumber();
	public Direction direction = new Direction();

	public void clear() {
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
	}

	public void setContent(Wind w) {
		// setNumber copies only value and error, so the calm and variable flags are copied by
		// hand.
		speed.setNumber(w.speed);
		speed.calm = w.speed.calm;
		gustsSpeed.setNumber(w.gustsSpeed);
		direction.setNumber(w.direction);
		direction.variable = w.direction.variable;
	}

	public void reflectJson(JSONObject json) {
		speed.reflectJson(JsonUtil.getJson(json, "speed"));
		gustsSpeed.reflectJson(JsonUtil.getJson(json, "gusts"));
		direction.reflectJson(JsonUtil.getJson(json, "direction"));
	}

	@Override
	public String toString() {
		return "speed=" + (speed.calm ? "calm" : speed) + ", gusts=" + gustsSpeed + ", direction=" + (direction.variable ? "variable" : direction);
	}
}
