/*
 * Flags what changed in a location, so that each listener can redo only the work its change needs.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location: everything, a switch to another id, home, info, or weather.
 */
public class LocationDelta {
	public boolean all = false;
	public boolean switched = false;
	public boolean home = false;
	public boolean info = false;
	/**
	 * Unlike the flags, weather is an object, and it stays null unless it is set.
	 */
	public LocationWeatherDelta weather;

	@Override
	public String toString() {
		return "all=" + all + ", switched=" + switched + ", home=" + home + ", info=" + info + ", weather=" + weather;
	}
}
