/*
 * Pairs a time period with a zoom level for one request; it does not override equals, so two
 * instances compare by identity.
 */
package yo.lib.radar.tile;

import java.util.Locale;

/**
 * The tiles of one time period at one zoom level.
 */
public class TimePeriodRequestParams
{
	private final TimePeriod myTimePeriod;
	private final int myZoom;

	public TimePeriodRequestParams( TimePeriod timePeriod, int zoom )
	{
		myTimePeriod = timePeriod;
		myZoom = zoom;
	}

	public TimePeriod getTimePeriod()
	{
		return myTimePeriod;
	}

	public int getZoom()
	{
		return myZoom;
	}

	@Override
	public String toString()
	{
		return String.format( Locale.US, "period=%s, zoom=%d", myTimePeriod, myZoom );
	}
}
