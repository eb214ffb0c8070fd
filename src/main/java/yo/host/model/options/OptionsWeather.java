/*
 * Keeps three provider ids as attributes of the options tree's "weather" node. Host.start() copies
 * the saved values into WeatherManager, and each setter updates both the tree and WeatherManager.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.WeatherManager;

/**
 * Weather provider ids; null means the server's default. A change goes to WeatherManager at once.
 */
public class OptionsWeather {
	public static String getCurrentProviderId() {
		return JsonUtil.getAttribute(getNode(false), "currentProvider");
	}

	public static void setCurrentProviderId(String value) {
		set("currentProvider", value);
		// The save is only queued, but WeatherManager gets the new id right away.
		WeatherManager.geti().setCurrentProviderId(value);
	}

	public static String getForecastProviderId() {
		return JsonUtil.getAttribute(getNode(false), "forecastProvider");
	}

	public static void setForecastProviderId(String value) {
		set("forecastProvider", value);
		WeatherManager.geti().setForecastProviderId(value);
	}

	public static String getUsaForecastProviderId() {
		return JsonUtil.getAttribute(getNode(false), "usaForecastProvider");
	}

	public static void setUsaForecastProviderId(String value) {
		set("usaForecastProvider", value);
		WeatherManager.geti().setUsaForecastProviderId(value);
	}

	private static void set(String name, String value) {
		JsonUtil.setAttribute(getNode(true), name, value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "weather", create);
	}
}
