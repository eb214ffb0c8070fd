package com.android.deskclock.provider;

import android.content.Context;

import com.android.deskclock.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Stand-in for the deskclock library's RepeatDays (not available): the weekdays an alarm repeats on,
 * one bit a day, bit 0 = Monday ... bit 6 = Sunday (the order of RepeatPreference's list).
 */
public class RepeatDays {
	private static final int ALL_DAYS = 0x7f;

	private int myBits;

	public RepeatDays(int bits) {
		myBits = bits & ALL_DAYS;
	}

	public void set(RepeatDays other) {
		myBits = other.myBits;
	}

	public void setDay(int index, boolean value) {
		if (value) myBits |= 1 << index;
		else myBits &= ~(1 << index);
	}

	public int getBits() {
		return myBits;
	}

	public boolean isRepeating() {
		return myBits != 0;
	}

	public boolean[] getBooleanArray() {
		boolean[] result = new boolean[7];
		for (int i = 0; i < 7; i++) result[i] = (myBits & (1 << i)) != 0;
		return result;
	}

	/**
	 * Days from the day of c to the next repeat day (0 when c's day repeats), -1 when none.
	 */
	public int getDistanceToNextDay(Calendar c) {
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int i = 0; i < 7; i++) {
			if ((myBits & (1 << ((today + i) % 7))) != 0) return i;
		}
		return -1;
	}

	/**
	 * Short day names from Monday on, "Every day", or "Never" (empty unless showNever).
	 */
	public String toString(Context context, boolean showNever) {
		if (myBits == 0) return showNever ? context.getString(R.string.never) : "";
		if (myBits == ALL_DAYS) return context.getString(R.string.every_day);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((myBits & (1 << i)) == 0) continue;
			if (sb.length() != 0) sb.append(", ");
			sb.append(names[i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i]);
		}
		return sb.toString();
	}
}
