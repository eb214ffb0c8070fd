/*
 * Shows the day length from the moment model; it needs no weather, so it stays visible while
 * weather is missing.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Time from sunrise to sunset, hidden on a polar day or night.
 */
public class DayLengthPart extends TextPart {
	@Override
	protected boolean needsWeather() {
		return false;
	}

	@Override
	protected String formatText(Weather w) {
		return InspectorText.dayLength(myHost.getMomentModel());
	}
}
