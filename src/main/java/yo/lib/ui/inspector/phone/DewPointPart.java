/*
 * Shows the dew point, and only while weather data is present.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Dew point temperature, hidden when not reported.
 */
public class DewPointPart extends TextPart {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.dewPoint(w);
	}
}
