/*
 * Formats clock times from a Date using a small pattern of hour, minute and second letters with
 * one separator character. parse reads patterns such as "h:mm:ss" into hp, mp, sp and separator,
 * and returns null when the hour or minute letters are absent. format builds the text field by
 * field, and is24Clock decides between 0-23 hours and 12-hour hours with AM/PM. isMax swaps in
 * fixed values: hour 23 or 12, minutes and seconds 58, and "AM".
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.D;

public class TimeFormat {
	public String hp = "HH";
	public String mp = "mm";
	public String sp = "ss";
	public String separator = ":";
	
	
	
	public String formatHour(Date date)
	{
		String hour = rawHour(date);
		return is24Clock() ? hour + ":00" : hour + " " + ampm(date);
	}

	public String rawHour(Date date)
	{
		return rawHour (date, false);
	}
	
	public String rawHour(Date date, boolean isMax)
	{
		boolean is24 = is24Clock();
		// getTimezoneOffset gives minutes, so subtracting it in milliseconds moves epoch time to
		// local time before whole hours modulo 24 are taken.
		int h = (int) ((date.getTime() - date.getTimezoneOffset() * 60000L) / 3600000L) % 24;
		
		String out = "";
		if (is24)
		{
			if (isMax) h = 23;
			out += "" + ("HH".equals(hp) ? TimeUtil.zeroPad(h) : "" + h);
		}
		else
		{
			if (isMax)  h = 12;
			// Example: hours 0 and 12 both show as 12, and hour 15 shows as 3.
			h = h % 12;
			if (h == 0) h = 12;
			out += "" + ("hh".equals(hp) ? TimeUtil.zeroPad(h) : "" + h);
		}
		return out;
	}
	
	private String rawMinutes(Date date, boolean isMax)
	{
		int h = (int) ((date.getTime() - TimeUtil.timezoneOffset * 60000L) / 60000L) % 60;
		
		String out = "";

		if (isMax)  h = 58;
		out += "" + ("mm".equals(mp) ? TimeUtil.zeroPad(h) : "" + h);
		
		return out;
	}
	
	public String format(Date date, boolean doSeconds, boolean doAmPm)
	{
		return format(date, doSeconds, doAmPm, false);
	}
	
	public String format(Date date, boolean doSeconds, boolean doAmPm, boolean isMax)
	{
		String result = rawHour(date, isMax) + separator;
			
		if (mp.equals("m") || mp.equals("mm"))
		{
			result += rawMinutes(date, isMax);
			
			if (doSeconds && ("s".equals(sp) || "ss".equals(sp)))
			{
				result += separator;
				int h = (int)(date.getTime() / 1000) % 60;
				if (isMax)  h = 58;
				result += "ss".equals(sp) ? TimeUtil.zeroPad(h) : "" + h;
			}
			
			if (doAmPm)
			{
				String ampm = ampm(date, isMax);
				if (ampm != null)
				{
					result += " " + ampm;
				}					
			}
		}
		else
		{
			result = null; // invalid minute pattern
		}
		
		return result;
	}
	
	
	public String ampm(Date date)
	{
		return ampm(date, false);
	}
	
	public String ampm(Date date, boolean isMax)
	{
		
		boolean is24 = is24Clock();
		String out = "";
		
		if (!is24) 
		{
			int h = (int) ((date.getTime() - TimeUtil.timezoneOffset * 60000L) / 3600000L % 24L);
			
			boolean ante = h < 12;
			out = ante ? "AM" : "PM";
			// isMax forces "AM" only for 12-hour patterns; 24-hour patterns always give an empty
			// string.
			if (isMax) out = "AM" ;
		}
		
		return out;
	}
	
	public static TimeFormat parse(String s)
	{
		return parseFast(s);
	}
	
	private static TimeFormat parseFast(String s)
	{		
		TimeFormat tf = new TimeFormat();
		
		if (s == null)
		{
			D.severe("TimeFormat.parseFast(), string missing");
			return tf;
		}
		
		int h = 0;
		int n = 0;
		int MAX_PREFIX = 5;
		
		char c = s.charAt(n++);
		
		// Skips up to five leading characters looking for the hour letter, and returns null if
		// none is found. Example: "HH:mm" sets hp to "HH", separator to ":" and mp to "mm".
		while (h < MAX_PREFIX && Character.toLowerCase(c) != 'h')
		{				
			c = s.charAt(n++);
			h++;
		} 
		
		if (Character.toLowerCase(c) != 'h') return null;
		
		String hpattern = "" + c;
		
		c = s.charAt(n++);
		if (Character.toLowerCase(c) == 'h')
		{
			hpattern = hpattern + c;
			c = s.charAt(n++);
		}
		
		tf.hp = hpattern;
		// Whatever single character follows the hour letters becomes the separator, and seconds
		// are parsed only if that same character appears again after the minutes.
		tf.separator = "" + c;
		
		c = s.charAt(n++);
		
		if (Character.toLowerCase(c) != 'm')
		{
			return null;
		}
		
		String mpattern = "" + c;
		
		c = n < s.length() ? s.charAt(n) : ' ';
		if (Character.toLowerCase(c) == 'm')
		{
			mpattern = mpattern + c;				
		}
		// Advances past the second minute letter, since the peek above did not consume it.
		if (mpattern.length() == 2) n++;
		tf.mp = mpattern;
		
	
		if (n == s.length())
		{
			// seconds are missing
			return tf;
		}
		
		if (!("" + s.charAt(n++)).equals(tf.separator))
		{
			// seconds are missing
			return tf;
		}
		
		c = s.charAt(n++);
		
		if (Character.toLowerCase(c) != 's')
		{
			// invalid second pattern
			return null;
		}
		
		String spattern = "" + c;
		
		// A single "s" at the end of the string is accepted.
		c = n < s.length() ? s.charAt(n++) : ' ';
		// Example: "H:mm:ss" yields hp "H", mp "mm" and sp "ss", so is24Clock is true.
		if (Character.toLowerCase(c) == 's')
		{
			spattern = spattern + c;
			
		}

		tf.sp = spattern;
		return tf;
	}
	
	
	public boolean is24Clock()
	{
		// Lowercase h patterns mean a 12-hour clock with AM/PM.
		return "H".equals(hp) || "HH".equals(hp);
	}
	
	public static String DEFAULT_TIME_FORMAT = "h:mm:ss";
	public static String RUSSIA = "H:mm:ss";
}
