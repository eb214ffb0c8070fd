/*
 * Raw visibility with two exclusive states, a distance or unlimited. Setting one clears the other,
 * so isProvided is true in either state, and resolveDistance gives a number whenever a value is
 * provided.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Visibility distance in metres, or unlimited. Neither means "not provided".
 */
public class Visibility {
	/**
	 * The distance resolveDistance() gives for unlimited visibility.
	 */
	public static final float UNLIMITED_DISTANCE = 50000;

	private float myDistance = Float.NaN;
	private boolean myIsUnlimited = false;

	public void clear() {
		myDistance = Float.NaN;
		myIsUnlimited = false;
	}

	public void set(Visibility v) {
		myDistance = v.myDistance;
		myIsUnlimited = v.myIsUnlimited;
	}

	public boolean isProvided() {
		return myIsUnlimited || !Float.isNaN(myDistance);
	}

	public float getDistance() {
		return myDistance;
	}

	public void setDistance(float value) {
		myDistance = value;
		// Setting a distance cancels unlimited.
		myIsUnlimited = false;
	}

	public boolean isUnlimited() {
		return myIsUnlimited;
	}

	public void setUnlimited(boolean value) {
		myIsUnlimited = value;
		// Turning unlimited off while it was on leaves the distance NaN, so the value then counts
		// as not provided.
		if (value) myDistance = Float.NaN;
	}

	public float resolveDistance() {
		return myIsUnlimited ? UNLIMITED_DISTANCE : myDistance;
	}

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null) return;
		// A true "unlimited" flag wins; otherwise "value" is read as the distance.
		if (JsonUtil.getBoolean(json, "unlimited", false)) setUnlimited(true);
		else myDistance = JsonUtil.getFloat(json, "value");
	}

	@Override
	public String toString() {
		return myIsUnlimited ? "unlimited" : Float.toString(myDistance);
	}
}
