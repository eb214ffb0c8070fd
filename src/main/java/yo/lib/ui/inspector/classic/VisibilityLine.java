/*
 * Shows visibility, and only while weather data is present.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Visibility distance, or unlimited; hidden when not reported.
 */
public class VisibilityLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.visibility(w);
	}
}
