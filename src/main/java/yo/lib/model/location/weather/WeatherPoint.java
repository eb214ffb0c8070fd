/*
 * A forecast interval node whose setters fill its GMT start and end, the raw start text and a link
 * to the following interval, so points form a singly linked chain. The Weather object is created
 * with the point, and only its contents change afterwards.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.Weather;

/**
 * One forecast interval: GMT start and end, its weather and the next interval.
 */
public class WeatherPoint {
	private Date myStart;
	private Date myEnd;
	private String myStartText;
	private WeatherPoint myNext;
	private Weather myWeather = new Weather();

	public Date getStart() {
		return myStart;
	}

	public void setStart(Date value) {
		myStart = value;
	}

	public Date getEnd() {
		return myEnd;
	}

	public void setEnd(Date value) {
		myEnd = value;
	}

	/**
	 * The start as the server wrote it.
	 */
	public String getStartText() {
		return myStartText;
	}

	public void setStartText(String value) {
		myStartText = value;
	}

	public WeatherPoint getNext() {
		return myNext;
	}

	public void setNext(WeatherPoint value) {
		myNext = value;
	}

	public Weather getWeather() {
		return myWeather;
	}

	public String toStringShallow() {
		// Prints only this point and never follows next; a missing start or end shows as "?".
		return (myStart == null ? "?" : TimeUtil.formatIsoDateAndTime(myStart)) + " - " + (myEnd == null ? "?" : TimeUtil.formatIsoDateAndTime(myEnd)) + "\n" + myWeather;
	}

	@Override
	public String toString() {
		return toStringShallow();
	}
}
