/*
 * Plain value for the forecast time bar, pairing an hour with a temperature.
 */
package yo.widget.forecast;

/**
 * A temperature of the time bar at a local hour of the day (0-24), placed in a cell.
 */
public class TemperatureItem {
	public float realHour;
	public float temperature;
	/**
	 * -1 until a cell is assigned.
	 */
	public int cellIndex = -1;

	public TemperatureItem(float realHour, float temperature) {
		this.realHour = realHour;
		this.temperature = temperature;
	}
}
