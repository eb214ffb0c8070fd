package rs.lib.astro;

import java.util.Date;

/**
 * Rise and set of a body within one local day, as local times; null where it does not happen that
 * day (polar day or night, or a moon that rises or sets on the next day only).
 */
public class RiseSetTime {
	private Date myRiseTime;
	private Date mySetTime;

	public RiseSetTime(Date riseTime, Date setTime) {
		myRiseTime = riseTime;
		mySetTime = setTime;
	}

	public Date getRiseTime() {
		return myRiseTime;
	}

	public Date getSetTime() {
		return mySetTime;
	}
}
