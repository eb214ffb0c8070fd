/*
 * Shows the humidity, and only while weather data is present.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Relative humidity in percent, hidden when not reported.
 */
public class HumidityPart extends TextPart {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.humidity(w);
	}
}
