/*
 * The classic temperature line, which uses the host's larger temperature style in place of the
 * base font.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.InspectorText;

/**
 * The large temperature of the main page, with its unit; "?" when unknown.
 */
public class TemperatureLine extends TextLine {
	@Override
	public void doAttach() {
		// The field is built only on the first attach, so later attaches reuse it.
		if (myTxt == null) myTxt = new TextField(myHost.temperatureFontStyle);
	}

	@Override
	protected boolean needsWeather() {
		// It is never hidden for lack of weather; temperature gives "?" in that case.
		return false;
	}

	@Override
	protected String formatText(Weather w) {
		return InspectorText.temperature(w);
	}
}
