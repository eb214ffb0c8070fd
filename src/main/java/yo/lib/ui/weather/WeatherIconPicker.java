/*
 * Turns a Weather into a frame in two steps: pickWeatherId reduces it to a string id, then
 * convertForDayTime maps that id to a WeatherIcon frame. The night offset is added for sky ids
 * only.
 */
package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

/**
 * Chooses the weather icon frame for a weather: thunder first, then precipitation, fog, and the
 * cloud cover; -1 when there is no weather.
 */
public class WeatherIconPicker {
	/**
	 * Index i stands for sky frame i*2, so this order must follow the WeatherIcon sky constants.
	 */
	private static final String[] SKY_IDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy"};

	public int pickForDayTime(Weather w, boolean isNight) {
		return convertForDayTime(pickWeatherId(w), isNight);
	}

	/**
	 * An id as the server words clouds ("clear", "overcast"...), or "rain_light", "snow",
	 * "thunderstorm", "fog"...; null without weather, "" when nothing known applies.
	 */
	public String pickWeatherId(Weather w) {
		if (w == null || !w.have) return null;
		if (w.sky.thunderstorm.have()) return "thunderstorm";
		String mode = w.sky.precipitation.mode;
		if (w.sky.precipitation.have()) {
			// Any other mode, such as "snow", is returned as it stands; a null mode gives null and
			// so frame -1.
			if (!"rain".equals(mode)) return mode;
			String intensity = w.sky.precipitation.intensity;
			// Intensity "light" gives "rain_light", frame LIGHT_RAIN; no intensity gives "rain",
			// frame RAIN.
			return "rain" + (intensity == null ? "" : "_" + intensity);
		}
		if ("fog".equals(w.sky.mist.type)) return "fog";
		String clouds = w.sky.clouds.getValue();
		return clouds == null ? "" : clouds;
	}

	public int convertForDayTime(String weatherId, boolean isNight) {
		if (weatherId == null) return -1;
		for (int i = 0; i < SKY_IDS.length; i++) {
			// "partlyCloudy" at night gives 2*2+1 = 5.
			if (SKY_IDS[i].equals(weatherId)) return i * 2 + (isNight ? 1 : 0);
		}
		switch (weatherId) {
			case "overcast": return WeatherIcon.OVERCAST;
			case "rain_light": return WeatherIcon.LIGHT_RAIN;
			case "rain": case "rain_regular": return WeatherIcon.RAIN;
			case "rain_heavy": return WeatherIcon.HEAVY_RAIN;
			case "snow": return WeatherIcon.SNOW;
			case "sleet": return WeatherIcon.SLEET;
			case "hail": return WeatherIcon.HAIL;
			case "thunderstorm": return WeatherIcon.THUNDERSTORM;
			case "fog": return WeatherIcon.FOG;
		}
		// The empty id from pickWeatherId also ends here.
		return WeatherIcon.UNSUPPORTED;
	}
}
