/*
 * Tells whether a date falls in a half-open span: for 10:00 to 11:00, 11:00 itself is outside.
 */
package rs.lib.time;

import java.util.Date;

/**
 * A time range; start is inclusive and end exclusive.
 */
public class DateRange {
	public Date start;
	public Date end;

	public DateRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public boolean isInside(Date date) {
		long t = date.getTime();
		return t >= start.getTime() && t < end.getTime();
	}
}
