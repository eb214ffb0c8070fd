/*
 * Prefixes the wind text with the localised "Wind"; it is hidden while weather is missing.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.locale.RsLocale;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * Wind direction, speed and gusts.
 */
public class WindLine extends TextLine {
	@Override
	protected String formatText(Weather w) {
		return RsLocale.get("Wind") + " " + InspectorText.windValue(w);
	}
}
