/*
 * Puts sunrise and sunset on one line, two spaces apart; it needs no weather, so it stays shown
 * while weather is missing.
 */
package yo.lib.ui.inspector.classic;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Sunrise and sunset of the shown day at the location, local time.
 */
public class SunRiseSetLine extends TextLine {
	@Override
	protected boolean needsWeather() {
		return false;
	}

	@Override
	protected String formatText(Weather w) {
		return InspectorText.sunrise(myHost.getMomentModel()) + "  " + InspectorText.sunset(myHost.getMomentModel());
	}
}
