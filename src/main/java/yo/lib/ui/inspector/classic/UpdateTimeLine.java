/*
 * Shows the time of the weather update, hidden when there is none.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Age of the weather report.
 */
public class UpdateTimeLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return InspectorText.updateTime(w);
	}
}
