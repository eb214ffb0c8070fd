/*
 * Converts dates between GMT, device-local and fixed-offset time, formats and parses ISO dates,
 * times and durations, and builds localized age strings. Dates here are shifted values: createGmt
 * moves the current instant by the device offset so that the Date's local fields read GMT wall
 * time, and toLocalTime and toGmt move a Date in place between such readings. Most conversions
 * read the shared minute offset in timezoneOffset, and toGmt and toLocalTime also add
 * ourLocalGmtCorrectionMinutes. Static initialization sets timezoneOffset from the Calendar and
 * may then replace it with an offset parsed from the locale string of the current date.
 */
package rs.lib.time;

import android.content.Context;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.util.MathUtil;
import rs.lib.util.Timer;

public class TimeUtil
{
    public static final long MS_IN_DAY                                  = 24 * 60 * 60 * 1000;
    public static final long MS_IN_HOUR                                 = 60 * 60 * 1000;
    public static final long MS_IN_MINUTE                               = 60 * 1000;

    public static String     FORMAT_LONG                                = "long";
    public static String     FORMAT_SHORT                               = "short";
    public static String     FORMAT_TWO_LETTER                          = "twoLetter";

    public final static int DAYS_IN_MONTH[] = {31,28,31,30,31,30,31,31,30,31,30,31};
    /**
     * Milliseconds for the start of 2013 GMT plus a small added amount, kept as given.
     */
    public static long MS_1_JAN_2013 = 1356998400000L+891; // 2013-01-01 00:00:00 GMT
    /**
     * When set, createGmt returns copies of this Date instead of the shifted current time.
     */
    private static Date ourDebugGmt = null;
    /**
     * Extra minutes added to timezoneOffset by toGmt and toLocalTime when no explicit offset is
     * passed.
     */
    private static int ourLocalGmtCorrectionMinutes = 0;

    private static final String ISO_DATE_NO_TIMEZONE_TEMPLATE           = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ISO_DATE_TEMPLATE                       = "yyyy-MM-dd";
    /**
     * Groups used by parseIsoDateTimeAndZone: 1-3 date, 5, 6 and 8 time, 11 signed offset hours,
     * 13 offset minutes; a plain "Z" matches without filling 11.
     */
    private static final Pattern ISO_DATE_REGEXP                        = Pattern.compile( "(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE );
    /**
     * Group 1 is an optional minus, groups 2 and 3 hours and minutes; the seconds group is
     * accepted but not read by parseTimeInterval.
     */
    private static final Pattern TIME_INTERVAL_REGEXP                   = Pattern.compile( "(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE );
    /**
     * One SimpleDateFormat instance is held here and reused by every call that parses with it.
     */
    private static DateFormat ISO_DATE_NO_TIMEZONE_DATE_FORMAT         = new SimpleDateFormat( ISO_DATE_NO_TIMEZONE_TEMPLATE, Locale.getDefault() );
    private static DateFormat ISO_DATE_FORMAT                           = new SimpleDateFormat( ISO_DATE_TEMPLATE, Locale.getDefault() );
    
    public static Signal onDebugGmtChange = new Signal();
    public static Signal onLocalGmtCorrectionChange = new Signal();

    public static Date createGmt()
    {
        // Returns a copy so callers may change the result without moving the debug time.
        if(ourDebugGmt != null)
        {
            return (Date)ourDebugGmt.clone();
        }
        
        return toGmt( new Date(), Float.NaN );
    }
    
	/**
	 * With NaN the GMT reading is shifted back to device-local time; otherwise _dst hours are
	 * added to GMT, so 3.5 gives GMT plus 3 h 30 min.
	 */
	public static Date createLocalTime(float _dst)
	{
		Date refDate = createGmt();
		return toLocalTime(refDate, _dst);
	}
	
	/**
	 * Mutates and returns the passed Date; null passes through as null.
	 */
	public static Date toLocalTime(Date _date, float _dst)
	{
        
		if(_date == null)
		{
			return null;
		}
		
		if(Float.isNaN(_dst))
		{
			// timezoneOffset is minus the device offset, so for UTC+3 it is -180 and this adds 180
			// minutes plus any correction.
			_date.setTime(_date.getTime() - (timezoneOffset + ourLocalGmtCorrectionMinutes)*60000);
		}
		else
		{
			_date.setTime(_date.getTime() + (long)(_dst*3600000));
		}
        
		return _date;
	}
	
	/**
	 * Inverse of toLocalTime with the same _dst convention; it also mutates and returns the passed
	 * Date.
	 */
	public static Date toGmt(Date _date, float _dst)
	{
		if(Float.isNaN(_dst))
		{
			_date.setTime(_date.getTime() + (timezoneOffset + ourLocalGmtCorrectionMinutes)*60000);
		}
		else
		{
			_date.setTime(_date.getTime() - (long)(_dst*3600000));
		}
        
		return _date;
	}
    
	/**
	 * Compares by calendar fields from the Date's own local reading, optionally skipping the year;
	 * returns 0 if both are null and 1 if only one is.
	 */
	public static int compareDatesSlow(Date _date1, Date _date2, boolean _isCheckYear)
	{
		if(_date1 == null || _date2 == null)
		{
			return _date1 == _date2? 0 : 1;
		}
        
		if(_isCheckYear)
		{
			int yearRes = cmp(_date1.getYear(), _date2.getYear());
			if(yearRes != 0)
			{
				return yearRes;
			}
		}
        
		int monthRes = cmp(_date1.getMonth(), _date2.getMonth());
		if(monthRes != 0)
		{
			return monthRes;
		}
        
		int dateRes = cmp(_date1.getDate(), _date2.getDate());
		if(dateRes != 0)
		{
			return dateRes;
		}
        
		return 0;
        
	}
    
	/**
	 * Local day number since the epoch, as in getDayCount, but as an int and with 0 for null.
	 */
	public static int computeDateCode(Date _refDate)
	{       
		if(_refDate == null)
		{
			return 0;
		}
        
		long gmt = _refDate.getTime();
		gmt-=timezoneOffset*60*1000;

		return (int)(gmt / (1000 * 60 * 60 * 24));
	}
    
	/**
	 * Compares only hour, minute and second in the default Android time zone, ignoring the date,
	 * so 23:00 on any day is after 01:00 on any other.
	 */
	public static int compareTimesSlow(Date _time1, Date _time2)
	{
		android.text.format.Time t1 = new Time();
		t1.set(_time1.getTime());
        
		android.text.format.Time t2 = new Time();
		t2.set(_time2.getTime());
        
		int hourRes = cmp(t1.hour, t2.hour);
		if(hourRes != 0){return hourRes;}
        
		int minuteRes = cmp(t1.minute, t2.minute);
		if(minuteRes != 0){return minuteRes;}
        
		int secondRes = cmp(t1.second, t2.second);
		if(secondRes != 0){return secondRes;}
        
		return 0;
	}
    
	private static int cmp(int _v1, int _v2)
	{
		if(_v1 < _v2){return -1;}
		if(_v1 > _v2){return 1;}
        
		return 0;
	}
    
	public static String formatIsoTime(Date _date)
	{
		// Hours, minutes and seconds come from the Date's own local fields, not from
		// timezoneOffset.
		return  TimeUtil.zeroPad(_date.getHours())+":"+
        TimeUtil.zeroPad(_date.getMinutes())+":"+TimeUtil.zeroPad(_date.getSeconds());
	}
    
	public static String formatIsoDateAndTime(Date _date)
	{
		return formatIsoDateAndTime(_date, Float.NaN);
	}
	
	//Appends "Z" when no GMT offset is given, otherwise the offset itself
	public static String formatIsoDateAndTime(Date _date, float _gmt)
	{
		String res = formatIsoDate(_date)+"T"+
        TimeUtil.zeroPad(_date.getHours())+":"+
        TimeUtil.zeroPad(_date.getMinutes())+":"+
        TimeUtil.zeroPad(_date.getSeconds());
        
        if(Float.isNaN(_gmt))
        {
            res+="Z";
        }
        else
        {
            // -3.5 hours gives 210 minutes and the suffix "-03:30"; the sign comes from _gmt
            // because the minutes are taken from its absolute value.
            int gmtMinutes = Math.round(Math.abs(_gmt) * 60);
            res+=(_gmt < 0? "-" : "+")+zeroPad(gmtMinutes / 60)+":"+zeroPad(gmtMinutes % 60);
        }
        
        return res;
	}
    
	/**
	 * Reads the date in the default Android time zone; null gives null.
	 */
	public static String formatIsoDate(Date _date)
	{
		if(_date == null)
		{
			return null;
		}
        
		Time t = new Time();
		t.set(_date.getTime());
		return formatIsoDate(t);
	}
    
	public static String formatIsoDate(android.text.format.Time _t)
	{
		if(_t == null)
		{
			return null;
		}
        
		// Time.month counts from 0, so 1 is added; the year is not padded.
		return ""+( _t.year)+"-"+TimeUtil.zeroPad( _t.month + 1 )+"-"+
        TimeUtil.zeroPad(_t.monthDay);
	}
    
	public static String formatIsoTimeInterval(float _hours)
	{
		if(Float.isNaN(_hours))
		{
			return null;
		}
        
		// Hours are truncated toward zero: -1.5 gives -1, where a plain floor would give -2; the
		// minutes are then made non-negative.
		int h = (int)Math.floor(_hours);
		if(_hours < 0)
		{
			h = -(int)Math.floor(-_hours);
		}
        
		return ""+h+":"+TimeUtil.zeroPad(Math.abs(Math.round(MathUtil.frac(_hours) * 60)));
	}
    
	public static String formatTimeInterval(float _hours)
	{
		if(Float.isNaN(_hours))
		{
			return null;
		}
        
		// Same truncation as formatIsoTimeInterval; the hour part is left out when it is 0, so 0.5
		// gives only the minute part.
		int h = (int)Math.floor(_hours);
		if(_hours < 0)
		{
			h = -(int)Math.floor(-_hours);
		}
        
		String res = new String();
		if(h != 0)
		{
			res+= h+" "+RsLocale.get("id_short_hour")+" ";
		}
        
		res +=Math.abs(Math.round(MathUtil.frac(_hours) * 60))+" "+RsLocale.get("id_short_minute");
		return res;
	}
    
    /**
     * Moves _date to its local midnight, then adds the hours, so 6.5 gives 06:30 on the same local
     * day.
     */
    public static void setRealHour(Date _date, float _hour)
    {
        TimeUtil.floorToDate(_date);
        _date.setTime(_date.getTime()+(long)(_hour*3600000));
    }
    
	/**
	 * Uses the Date's own getTimezoneOffset rather than timezoneOffset; local 14:30 gives 14.5.
	 */
	public static float getRealHour(Date _date)
	{
		if(_date == null)
		{
			return Float.NaN;
		}
        
		long date = _date.getTime();
		date-=_date.getTimezoneOffset()*60*1000;
        
        date%=TimeUtil.MS_IN_DAY;
        
        return (float)date/(float)MS_IN_HOUR;
	}
    
	public static float getRealMinute(Date _date)
	{
		if(_date == null)
		{
			return Float.NaN;
		}
        
		long date = _date.getTime();
		date-=_date.getTimezoneOffset()*60*1000;
        
        date%=TimeUtil.MS_IN_DAY;
        // The hour remainder is taken after the day remainder, leaving only the minutes and
        // seconds past the hour.
        date%=TimeUtil.MS_IN_HOUR;
        
        return (float)date/60000;
	}
    
	public static float getRealSecond(Date _date)
	{
		if(_date == null)
		{
			return Float.NaN;
		}
        
		long date = _date.getTime();
		date-=_date.getTimezoneOffset()*60*1000;
        
        date%=TimeUtil.MS_IN_DAY;
        date%=TimeUtil.MS_IN_HOUR;
        date%=TimeUtil.MS_IN_MINUTE;
        
        return (float)date/1000;
	}

	//return GMT age sec
	public static float getAgeGmtSec(Date _d)
	{
		// Compares against createGmt, so _d must be a GMT reading such as createGmt produces.
		return (createGmt().getTime() - _d.getTime())/1000;
	}
    
	public static String formatAge(float _ageSec)
	{
		return formatAge(_ageSec, false);
	}
    
	/**
	 * Ages of one day or more give only whole days; otherwise hours and minutes are shown, with
	 * minutes padded when hours are present. 3700 s gives 61 min, 1 h and a minutes part of "01"
	 * before the ago template is applied.
	 */
	public static String formatAge(float _ageSec, boolean _showSeconds)
	{
		if(Float.isNaN(_ageSec))
		{
			return null;
		}
        
		String prefix = "";
        
		// A negative age is a future time; it is formatted by its absolute value with a "+"
		// prefix.
		if(_ageSec < 0)
		{
			_ageSec =-_ageSec;
			prefix = "+";
		}
        
		int min  = (int)Math.floor(_ageSec/60);
		int hour = (int)Math.floor((float)min/60);
        
		int days = (int)Math.floor((float)hour/24);
        
		if(days > 0)
		{
			 if(days == 1)
			 {
				 return "1 "+RsLocale.get("day ago");
			 }
			 
			 return ""+days+" "+RsLocale.get("days ago");
		}
        
		if(prefix.length() > 0 && _ageSec == 0)
		{
			prefix = "";
		}
        
		if(hour != 0)
		{
			prefix+= hour+" "+ RsLocale.get("id_short_hour")+" ";
		}
        
		String res = "";
		int minLeft = min % 60;
		res +=prefix+(hour != 0? zeroPad(minLeft) : minLeft)+" "+RsLocale.get("id_short_minute");
        
		if(_showSeconds)
		{
			// Seconds left over after whole minutes, truncated.
			int secLeft = (int)(_ageSec % 60);
			res+=" "+zeroPad(secLeft)+RsLocale.get("id_short_second");
		}
        
		return RsLocale.format("{0} ago", res);
	}
    
    public static String formatDateTextParts(String _day, String _month, String _year, String _locale)
    {
        // Compares string contents, so any "ja" string matches.
        if("ja".equals(_locale))
        {
            return _month+ _year + "日 " + _day;
        }
        
        return _day+" "+_month+" "+_year;
    }
    
    public static String formatDateShort(Date _date, String _locale)
    {
        // Day of month from the Date's local fields, with the two-letter weekday name placed after
        // it for "ja" and before it otherwise.
        String day = _date.getDate()+"";
        
        if("ja".equals(_locale))
        {
            return day+" "+TimeLocale.getTwoLetterDayNames().get(_date.getDay());
        }
        
        return TimeLocale.getTwoLetterDayNames().get(_date.getDay())+" "+day;
    }
    
	/**
	 * Pads only one-character results, so 5 gives "05" but -5 stays "-5" and 123 stays "123".
	 */
	public static String zeroPad(int _value)
	{
		String n = Integer.toString(_value);
        
		if(n.length() == 1){return "0"+n;}
		return n;
	}
	
	public static Date parseIsoDateAndTime(String _s)
	{
		DateTimezone dtTimezone = parseIsoDateTimeAndZone(_s);
		return dtTimezone == null ? null : dtTimezone.getDate();
	}

    /**
     * Parses "yyyy-MM-dd" in the default zone; a parse failure is logged and gives null, as does
     * null or empty input.
     */
    public static Date parseIsoDate(String _s)
    {
        Date res = null;
        
        if(_s == null || "".equals(_s))
        {
            return null;
        }
        
        try
        {
            res = ISO_DATE_FORMAT.parse(_s);
        }
        catch(ParseException e)
        {
            D.severe("date parse exception, input: "+_s+", e...\n"+e);
            return null;
        }
        
        return res;
    }
    
    /**
     * The time fields are read as local wall time by the Date constructor and the parsed offset is
     * returned with it; "2013-05-07T10:20+02:30" gives 10:20 with offset 2.5 hours. Null, empty or
     * text that does not match as a whole gives null.
     */
    public static DateTimezone parseIsoDateTimeAndZone(String _s)
    {
        if(_s == null || "".equals(_s))
        {
            return null;
        }
        
        Matcher m = ISO_DATE_REGEXP.matcher(_s);
        
        boolean matched = m.matches();
        
        if(!matched)
        {
            return null;
        }
        
        String g;
        int year    = Integer.parseInt(m.group(1));
        // java.util.Date months count from 0 and its years from 1900, which the constructor call
        // below also assumes.
        int month   = Integer.parseInt(m.group(2)) - 1;
        int day     = Integer.parseInt(m.group(3));
        int hour    = 0;
        int minute  = 0;
        int second  = 0;
        
        g = m.group(5);
        if(g != null && g.length() != 0){hour = Integer.parseInt(g);}
        
        g = m.group(6);
        if(g != null && g.length() != 0){minute = Integer.parseInt(g);}
        
        g = m.group(8);
        if(g != null && g.length() != 0){second = Integer.parseInt(g);}
        
        float tzHour = 0;
        float tzMinute = 0;
        g = m.group(11);
        
        // Group 11 is null both for "Z" and for no zone at all, so both leave the offset at 0.
        if(g != null)
        {
            if(g.length() != 0){tzHour = Integer.parseInt(g);}
            
            g = m.group(13);
            if(g != null)
            {
                if(g.length() != 0){tzMinute = Integer.parseInt(g);}
                
                // Minutes become a fraction of an hour, so 30 becomes 0.5 before being added.
                tzMinute /= 60;
                
                //Minutes take the sign of the hour offset
                if(tzHour <= 0)
                {
                    tzMinute =-tzMinute;
                }
                
                tzHour += tzMinute;
            }
        }

        Date date = new Date( year-1900, month, day, hour, minute, second );
        return new DateTimezone(date, tzHour);
    }
    
    /**
     * "-1:30" gives -1 * (1 + 30/60) = -1.5; null or a string that does not match gives NaN.
     */
    public static float parseTimeInterval( String _s )
    {
        if(_s == null)
        {
            return Float.NaN;
        }
        
        Matcher m = TIME_INTERVAL_REGEXP.matcher(_s);
        
        boolean matched = m.matches();
        
        if(!matched)
        {
            return Float.NaN;
        }
        
        int dir = m.group(1) == null || m.group(1).length() == 0? 1 : -1;
        
        int hours   = Integer.parseInt(m.group(2));
        int minutes = Integer.parseInt(m.group(3));
        
        return dir*(hours + ((float)minutes)/60);
    }
    
    /**
     * Only "12" and "24" are recognized; any other value is logged and gives null.
     */
    public static TimeFormat convertSimpleTimeFormat(String _simpleFormat)
    {
        TimeFormat res = null;
        
        if("12".equals(_simpleFormat))
        {
            res = TimeFormat.parse("h:mm:ss");
        }
        else if("24".equals(_simpleFormat))
        {
            res = TimeFormat.parse("H:mm:ss");
        }
        else
        {
            D.severe("Unexpected time format, simpleFormat: \""+_simpleFormat+"\"");
        }
        
        return res;
    }
    
    public static Date clone(Date _date)
    {
        if(_date == null){return null;}
        return (Date)_date.clone();
    }
    
    //Return day delta treating dates in the middle of the day as solid points
    public static long getDayDelta(Date _date1, Date _date2)
    {
        long d1 = TimeUtil.getDayCount(_date1);
        long d2 = TimeUtil.getDayCount(_date2);
        
        return d1 - d2;
    }
    
    //Return number of local days since epoch
    public static long getDayCount(Date _date)
    {
        if(_date == null)
        {
            return -1;
        }
        
        long t = _date.getTime();
        
        t-=timezoneOffset * 60 * 1000;   //to local time
        t/=TimeUtil.MS_IN_DAY;
        
        return (long)Math.floor(t);
    }
    
    //Return number of local hours since epoch
    public static long getHourCount(Date _date)
    {
        if(_date == null)
        {
            return 0;
        }
        
        long t = _date.getTime();

        t-=timezoneOffset * 60 * 1000;   //to local time
        t/=TimeUtil.MS_IN_HOUR;
        
        return (long)Math.floor(t);
    }
    
    
    /**
     * Same shift counting minutes, with no null check.
     */
    public static long getMinuteCount(Date _date)
    {
        long t = _date.getTime();
        
        t-=timezoneOffset * 60 * 1000;   //to local time
        t/=TimeUtil.MS_IN_MINUTE;
        
        return (long)Math.floor(t);
    }
    
    
    /**
     * Date.getDay counts Sunday as 0 and Saturday as 6.
     */
    public static Boolean isWeekend(Date _date)
    {
        int day = _date.getDay();
        
        return day == 6 || day == 0;
    }
    
    //Sets GMT time
    public static void floorToDate(Date _date)
    {
        _date.setTime(getDateMs(_date));
    }
    
    public static long getDateMs(Date _date)
    {
        return TimeUtil.getDateMs(_date.getTime());
    }
    
    /**
     * Shifts to local time, drops the part past midnight, then shifts back. For UTC+3 (offset
     * -180), 21:30 GMT becomes 00:30 local on the next day, is floored to local midnight, and
     * returns as 21:00 GMT.
     */
    public static long getDateMs(long _gmt)
    {
        long t = _gmt;
        
        long tzOffsetMs = timezoneOffset * 60*1000;
        t-=tzOffsetMs;                                  //to local time
        t-=t%TimeUtil.MS_IN_DAY;                        //Floor by ms in day
        t+=tzOffsetMs;                                  //Local time to GMT
        
        return t;
    }

    /**
     * The listener removes itself from the timer right after running the action, so this call runs
     * the action once through it.
     */
    public static void invokeIn(long _ms, final Runnable _action)
    {
        final Timer timer = new Timer(_ms, 1);
        
        EventListener onTimerComplete = new EventListener()
        {
            @Override
            public void onEvent(Event _events)
            {
                _action.run();
                timer.onTick.remove(this);
            }
        };
        
        timer.onTick.add(onTimerComplete);
        timer.start();
    }
    
    /**
     * Hours on a 24-hour clock, with exclusive bounds; a range that wraps midnight is unrolled, so
     * start 22, end 2, time 1 becomes end 26, time 25 and is inside.
     */
    public static boolean isTimeInside(float _time, float _start, float _end)
    {
        if(_end < _start)
        {
            _end+=24;
            
            if(_time < _start)
            {
                _time+=24;
            }
        }
        
        return _time > _start && _time < _end;
    }
    
    /**
     * _month counts from 1 and the result is the day offset of its first day from 1 January; for a
     * common year month 3 gives -1 + 60 = 59 and month 12 gives 4 + 330 = 334. Each branch adds
     * one for a 31-day month passed or removes the days February lacks; leap years are found by
     * year % 4 alone.
     */
    public static long getMonthOffsetInDays(int _month, int _year)
    {
        int dayOffset = 0;
        
        if(_month > 1)
        {
            dayOffset++;
            
            if(_month > 2)
            {
                //Compensate for last day of February for leap years
                dayOffset-=_year % 4 == 0? 1 : 2;
                
                if(_month > 3)
                {
                    dayOffset++;
                    
                    if(_month > 5)
                    {
                        dayOffset++;
                        
                        if(_month > 7)
                        {
                            dayOffset++;
                            
                            if(_month > 8)
                            {
                                dayOffset++;
                                
                                if(_month > 10)
                                {
                                    dayOffset++;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        dayOffset+=(_month - 1)*30;
        return dayOffset;
    }
    
    public static TimeFormat autoDetectSystemTimeFormat(Context _ctx)
    {
        TimeFormat res;

        // Formats a time at hour 20 with the system time format; output containing "pm" selects
        // the default 12-hour format, otherwise "H:mm:ss".
        DateFormat format = android.text.format.DateFormat.getTimeFormat(_ctx);
        
        if (format.format(new Date(1977, 11, 5, 20, 0, 0)).toLowerCase(Locale.getDefault()).indexOf("pm") == -1)
        {
            res = TimeFormat.parse("H:mm:ss");
        }
        else
        {
            res = TimeFormat.parse(TimeFormat.DEFAULT_TIME_FORMAT);
        }

        return res;
    }
    
    public static void setLocalGmtCorrectionMinutes(int _value)
    {
        // Listeners are told only when the value actually changes.
        if(ourLocalGmtCorrectionMinutes != _value)
        {
            ourLocalGmtCorrectionMinutes = _value;
            onLocalGmtCorrectionChange.dispatch(null);
        }
    }
    
    public static int getLocalGmtCorrectionMinutes()
    {
        return ourLocalGmtCorrectionMinutes;
    }
    
    
    public static void setDebugGmt(Date _debugGmt)
    {
        // Dispatches on every call, even when the value is unchanged.
        ourDebugGmt = _debugGmt;
        onDebugGmtChange.dispatch(null);
    }

    /**
     * Minutes, negated from the usual sign: UTC+3 gives -180.
     */
    public static long timezoneOffset = 0;                  //total timezone offset amount with daylight time saving in minutes

	public static final Calendar calendar = Calendar.getInstance(Locale.getDefault());
	static
	{
		// ZONE_OFFSET and DST_OFFSET are in milliseconds; their sum divided by 60000 is minutes,
		// then negated.
		timezoneOffset = -(long)(
        ((float)(calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET))) / 60000 );       //in minutes
	}
    
    public static long parsedTimezoneOffset = timezoneOffset;
    public static RuntimeException parsedTimezoneOffsetException = null;
    
    /**
     * Static initializers run in source order, so this block sees the Calendar offset above and
     * uses TIME_INTERVAL_REGEXP already set at the top of the class.
     */
    static
    {

        Date d = new Date();
        String localString = ""+d.toLocaleString();
        D.p("GMTString="+d.toGMTString());
        D.p("localString="+d.toLocaleString());
        int m = 1;
        
        // A "GMT+" match keeps the multiplier 1; otherwise "GMT-" is searched and the multiplier
        // set to -1, though it is used only when a match was found.
        int pos = localString.indexOf("GMT+");
        if(pos == -1)
        {
            pos = localString.indexOf("GMT-");
            m = -1;
        }
        
        String tzString = "";
        float tzOffsetHours = Float.NaN;
        
        if(pos != -1)
        {
            // Takes five characters after "GMT+" or "GMT-", such as "03:00", which
            // parseTimeInterval reads as hours; a shorter remainder is taken
            // whole.
            tzString = localString.substring(pos + 4, Math.min(pos + 4 + 5, localString.length()));
            tzOffsetHours = TimeUtil.parseTimeInterval(tzString);
            if(!Float.isNaN(tzOffsetHours))
            {
                tzOffsetHours *= m;
            }
        }
        
        parsedTimezoneOffset = timezoneOffset;

        // "GMT+03:00" parses to 3.0 hours and gives -180 minutes; when this differs from the
        // Calendar value it replaces timezoneOffset and the mismatch is recorded in an exception
        // object, which is stored and not thrown.
        if(!Float.isNaN(tzOffsetHours))
        {
            parsedTimezoneOffset = -(int)(tzOffsetHours * 60);
            if(timezoneOffset != parsedTimezoneOffset)
            {
                timezoneOffset = parsedTimezoneOffset;
                parsedTimezoneOffsetException = new RuntimeException("parsedTimezoneOffset mismatch, timeString="+localString+", timezoneOffset="+timezoneOffset+", parsedTimezoneOffset="+parsedTimezoneOffset+", timeZoneString="+tzString);
            }
        }
    }
}
