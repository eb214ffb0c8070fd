/*
 * Decides whether an error that came with a weather value is hidden, and builds the text that
 * shows it when it is not.
 */
package yo.lib.ui.weather;

import rs.lib.locale.RsLocale;

/**
 * How the HUD shows a weather value that came with an error instead of a number.
 */
public class WeatherUi {
	/**
	 * A value the source never measures is left out rather than shown as an error.
	 */
	public boolean skip(String error) {
		return "notMeasured".equals(error) || "notAvailable".equals(error);
	}

	public String formatErrorText(String title, String error) {
		// The error code follows the localized word untranslated.
		return title + " " + RsLocale.get("Error") + ": " + error;
	}
}
