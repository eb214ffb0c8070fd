/*
 * The deprecated Date constructor counts years from 1900 and months from 0; all three values share
 * one year.
 */
package yo.lib.stage.landscape.monitors;

import java.util.Date;

/**
 * New year season dates; only the month and day count.
 */
public class NewYear {
	public static final Date CHRISTMAS_START = new Date(100, 11, 15);
	public static final Date NY_END = new Date(100, 0, 15);
	public static final Date AVERAGE_SUMMER_START = new Date(100, 5, 1);
}
