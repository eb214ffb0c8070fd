/*
 * Shows the sunrise from the moment model; it needs no weather, so it is shown even without a
 * report.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Sunrise of the shown day at the location, local time.
 */
public class SunrisePart extends TextPart {
	@Override
	protected boolean needsWeather() {
		return false;
	}

	@Override
	protected String formatText(Weather w) {
		return InspectorText.sunrise(myHost.getMomentModel());
	}
}
