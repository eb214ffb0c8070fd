/*
 * Shows the moon phase from the moment model; it needs no weather, so it is shown even without a
 * report.
 */
package yo.lib.ui.inspector.phone;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Moon phase at the shown moment.
 */
public class MoonPhasePart extends TextPart {
	@Override
	protected boolean needsWeather() {
		return false;
	}

	@Override
	protected String formatText(Weather w) {
		return InspectorText.moonPhase(myHost.getMomentModel());
	}
}
