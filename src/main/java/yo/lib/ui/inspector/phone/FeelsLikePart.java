/*
 * Shows the feels-like temperature, and only while weather data is present.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Feels-like temperature, hidden when not reported.
 */
public class FeelsLikePart extends TextPart {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.feelsLike(w);
	}
}
