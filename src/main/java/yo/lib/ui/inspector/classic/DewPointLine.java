/*
 * Shows the dew point, and only while weather data is present.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Dew point temperature, hidden when not reported.
 */
public class DewPointLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.dewPoint(w);
	}
}
