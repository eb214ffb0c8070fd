/*
 * Identifies a radar frame by its end time in milliseconds and derives from it the span the frame
 * covers, its key and a clock label.
 */
package yo.lib.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One radar frame: the radar images of the DURATION before its time. Periods are equal when their
 * times are.
 */
public class TimePeriod
{
	/**
	 * 600000 ms; e.g. time 1200000 covers 600000 to 1200000.
	 */
	public static final long DURATION = TimeUnit.MINUTES.toMillis( 10 );

	private final long myTime;

	public TimePeriod( long time )
	{
		myTime = time;
	}

	public long getTime()
	{
		return myTime;
	}

	public long getFromTime()
	{
		return myTime - DURATION;
	}

	public long geTillTime()
	{
		return myTime;
	}

	/** Unique key of the period. */
	public String getTimeString()
	{
		return Long.toString( myTime );
	}

	public String getFormatedTimeString()
	{
		// A new formatter is made on each call, and it uses the JVM's default time zone.
		return new SimpleDateFormat( "HH:mm:ss", Locale.US ).format( new Date( myTime ) );
	}

	@Override
	public boolean equals( Object o )
	{
		// Only the time counts, so periods work as map keys; hashCode below is built from the same
		// time.
		return o instanceof TimePeriod && ( (TimePeriod) o ).myTime == myTime;
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf( myTime ).hashCode();
	}

	@Override
	public String toString()
	{
		return getTimeString();
	}
}
