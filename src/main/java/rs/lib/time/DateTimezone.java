/*
 * Read-only pair of a date and a float zone offset in hours, so half-hour zones such as 5.5 fit.
 */
package rs.lib.time;

import java.util.Date;

/**
 * A parsed date with the zone offset, in hours, that came with it.
 */
public class DateTimezone {
	private Date myDate;
	private float myTimezone;

	public DateTimezone(Date date, float timezone) {
		myDate = date;
		myTimezone = timezone;
	}

	public Date getDate() {
		return myDate;
	}

	public float getTimezone() {
		return myTimezone;
	}
}
