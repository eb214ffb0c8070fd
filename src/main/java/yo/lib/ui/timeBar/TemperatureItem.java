/*
 * Pairs an hour of the day with a temperature so the time bar can place a temperature label.
 */
package yo.lib.ui.timeBar;

/**
 * A temperature label of the time bar: where it stands (hour of the day) and what it says.
 */
public class TemperatureItem {
	public float realHour;
	public float temperature;

	public TemperatureItem(float realHour, float temperature) {
		this.realHour = realHour;
		this.temperature = temperature;
	}
}
