/*
 * Feels-like temperature whose safeValue must be refreshed by update(); Weather.apply calls it
 * with the air temperature.
 */
package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

/**
 * Feels-like temperature. safeValue is the feels-like value when given, else the air temperature,
 * else 20 (a mild default for the stage's people).
 */
public class FeelsLikeTemperature extends YoNumber {
	public float safeValue = 20;

	public void update(YoNumber temperature) {
		// Example: with no feels-like value and an air temperature of 5, safeValue becomes 5.
		safeValue = isProvided() ? value : temperature.isProvided() ? temperature.value : 20;
	}
}
