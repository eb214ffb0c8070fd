/*
 * Shows visibility, and only while weather data is present.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Visibility distance, or unlimited; hidden when not reported.
 */
public class VisibilityPart extends TextPart {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.visibility(w);
	}
}
