/*
 * Plain value for the forecast time bar, holding an hour and a weather id.
 */
package yo.widget.forecast;

/**
 * A weather icon of the time bar at a local hour of the day (0-24), placed in a cell.
 */
public class WeatherItem {
	public float realHour;
	public String weatherId;
	/**
	 * -1 until a cell is assigned.
	 */
	public int cellIndex = -1;

	public WeatherItem(float realHour) {
		this.realHour = realHour;
	}
}
