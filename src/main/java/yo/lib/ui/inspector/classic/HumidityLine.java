/*
 * Shows the humidity, and only while weather data is present.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Relative humidity in percent, hidden when not reported.
 */
public class HumidityLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.humidity(w);
	}
}
