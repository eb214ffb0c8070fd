/*
 * Plain flags, all false at creation; readers check them to decide which parts of the weather to
 * refresh.
 */
package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather: everything, current weather or forecast.
 */
public class LocationWeatherDelta {
	public boolean all = false;
	public boolean current = false;
	public boolean forecast = false;

	@Override
	public String toString() {
		return "all=" + all + ", current=" + current + ", forecast=" + forecast;
	}
}
