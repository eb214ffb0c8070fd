/*
 * Shows the time of the weather update, hidden when there is none.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Age of the weather report.
 */
public class UpdateTimePart extends TextPart {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.updateTime(w);
	}
}
