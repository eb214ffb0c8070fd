/*
 * Maps one row of the app's alarms provider to an Alarm and back, runs the insert, query, update
 * and delete calls on it, and finds the next ring time from the repeat-day bits.
 */
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.deskclock.RingtoneDefaults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.android.deskclock.provider.ClockContract.AlarmsColumns.*;

/**
 * Stand-in for the deskclock library's Alarm (not available): one alarm row of the provider and
 * the rule for its next ring time.
 */
public class Alarm {
	public static final Uri SILENT_ALARM_URI = Uri.parse("silent");

	public long id = -1;
	public boolean enabled = true;
	public int hour;
	public int minutes;
	public RepeatDays daysOfWeek = new RepeatDays(0);
	public boolean vibrate = true;
	public String label = "";
	/**
	 * The default is the app's own sound URI, while the library's Alarm takes the system default
	 * alarm ringtone; the cursor constructor below gives the same URI to a row whose ringtone is
	 * null.
	 */
	public Uri alert = RingtoneDefaults.DEFAULT_RINGTONE_URI;
	public boolean deleteAfterUse;

	public Alarm(int hour, int minutes) {
		this.hour = hour;
		this.minutes = minutes;
	}

	public Alarm(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("_id"));
		hour = c.getInt(c.getColumnIndexOrThrow(HOUR));
		minutes = c.getInt(c.getColumnIndexOrThrow(MINUTES));
		daysOfWeek = new RepeatDays(c.getInt(c.getColumnIndexOrThrow(DAYS_OF_WEEK)));
		enabled = c.getInt(c.getColumnIndexOrThrow(ENABLED)) != 0;
		vibrate = c.getInt(c.getColumnIndexOrThrow(VIBRATE)) != 0;
		label = c.getString(c.getColumnIndexOrThrow(LABEL));
		String ringtone = c.getString(c.getColumnIndexOrThrow(RINGTONE));
		alert = ringtone == null ? RingtoneDefaults.DEFAULT_RINGTONE_URI : Uri.parse(ringtone);
		deleteAfterUse = c.getInt(c.getColumnIndexOrThrow(DELETE_AFTER_USE)) != 0;
	}

	public static Uri getUri(long alarmId) {
		return ContentUris.withAppendedId(CONTENT_URI, alarmId);
	}

	public static ContentValues createContentValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put(HOUR, alarm.hour);
		values.put(MINUTES, alarm.minutes);
		values.put(DAYS_OF_WEEK, alarm.daysOfWeek.getBits());
		values.put(ENABLED, alarm.enabled ? 1 : 0);
		values.put(VIBRATE, alarm.vibrate ? 1 : 0);
		values.put(LABEL, alarm.label);
		values.put(RINGTONE, alarm.alert == null ? null : alarm.alert.toString());
		values.put(DELETE_AFTER_USE, alarm.deleteAfterUse ? 1 : 0);
		return values;
	}

	public static List<Alarm> getAlarms(ContentResolver cr) {
		List<Alarm> result = new ArrayList<Alarm>();
		Cursor c = cr.query(CONTENT_URI, null, null, null, null);
		if (c == null) return result;
		try {
			while (c.moveToNext()) result.add(new Alarm(c));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Null when there is no such alarm.
	 */
	public static Alarm getAlarm(ContentResolver cr, long alarmId) {
		Cursor c = cr.query(getUri(alarmId), null, null, null, null);
		if (c == null) return null;
		try {
			return c.moveToFirst() ? new Alarm(c) : null;
		} finally {
			c.close();
		}
	}

	public static Alarm addAlarm(ContentResolver cr, Alarm alarm) {
		alarm.id = ContentUris.parseId(cr.insert(CONTENT_URI, createContentValues(alarm)));
		return alarm;
	}

	public static boolean updateAlarm(ContentResolver cr, Alarm alarm) {
		return cr.update(getUri(alarm.id), createContentValues(alarm), null, null) == 1;
	}

	public static boolean deleteAlarm(ContentResolver cr, long alarmId) {
		return cr.delete(getUri(alarmId), null, null) == 1;
	}

	/**
	 * The first time after now at hour:minutes that falls on a repeat day (any day when the alarm
	 * does not repeat).
	 */
	public Calendar getNextAlarmTime(Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (!next.after(now)) next.add(Calendar.DAY_OF_YEAR, 1);
		int days = daysOfWeek.getDistanceToNextDay(next);
		if (days > 0) next.add(Calendar.DAY_OF_YEAR, days);
		return next;
	}
}
