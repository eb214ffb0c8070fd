/*
 * Shows the feels-like temperature, and only while weather data is present.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Feels-like temperature, hidden when not reported.
 */
public class FeelsLikeLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.feelsLike(w);
	}
}
