/*
 * Turns the stage model's weather into a visibility distance and a mist colour, then gives the
 * mist alpha for any distance. YoStageModel calls update() when the weather changes and marks its
 * delta's air flag when update() returns true. Other code reads the stored values through
 * getAirVisibilityM, distanceAirAlpha and distanceMistAlphaColor.
 */
package yo.lib.stage.model;

import rs.lib.color.AlphaColor;

import yo.lib.model.weather.model.Visibility;
import yo.lib.model.weather.model.Weather;

/**
 * Air between the eye and a thing at some distance: its mist colour and how much of it covers the
 * thing, from the weather visibility.
 */
public class AirModel {
	public static final int DEFAULT_MIST_COLOR = 0xdde4ea;
	public int mistColor = DEFAULT_MIST_COLOR;
	private YoStageModel myModel;
	private float myVisibility = Float.NaN;

	public AirModel(YoStageModel model) {
		myModel = model;
	}

	/**
	 * Reads the weather, returns true when the visibility changed.
	 */
	boolean update() {
		Weather w = myModel.getWeather();
		float v = Float.NaN;
		// Visibility is read only when the weather is present or a visibility value is provided;
		// otherwise it stays NaN, which means unknown.
		if (w.have || w.visibility.isProvided()) {
			v = w.visibility.isUnlimited() ? Visibility.UNLIMITED_DISTANCE : w.visibility.getDistance();
		}
		// Precipitation together with overcast sky picks the second mist colour; any other sky
		// keeps the default one.
		int color = w.sky.precipitation.have() && w.sky.isOvercast() ? 0xc4ccd3 : DEFAULT_MIST_COLOR;
		// NaN != NaN is true in Java, so the NaN check stops an unknown-to-unknown reading from
		// counting as a change.
		boolean changed = myVisibility != v && !(Float.isNaN(myVisibility) && Float.isNaN(v)) || color != mistColor;
		myVisibility = v;
		mistColor = color;
		return changed;
	}

	/**
	 * Meters, NaN when unknown.
	 */
	public float getAirVisibilityM() {
		return myVisibility;
	}

	/**
	 * Mist alpha for an object at the given distance (m): the air hides 98% at the visibility distance.
	 */
	public float distanceAirAlpha(float distance) {
		float v = myVisibility;
		if (Float.isNaN(v) || v <= 0 || Float.isNaN(distance) || distance <= 0) return 0;
		// Worked example: at distance = v the result is 1 - e^-3.9 ≈ 0.98, and at half of v it is
		// 1 - e^-1.95 ≈ 0.86.
		return (float) Math.min(1, 1 - Math.exp(-3.9 * distance / v));
	}

	public AlphaColor distanceMistAlphaColor(float distance, AlphaColor out) {
		// A null out gets a fresh AlphaColor; otherwise the caller's object is filled and
		// returned.
		if (out == null) out = new AlphaColor();
		out.color = mistColor;
		out.alpha = distanceAirAlpha(distance);
		return out;
	}
}
