/*
 * Shows the sky description, and only while weather data is present.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Sky description in the locale, hidden when the weather has none.
 */
public class DescriptionLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.description(w);
	}
}
