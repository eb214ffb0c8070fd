package com.android.deskclock.provider;

import android.net.Uri;

/**
 * Stand-in for the deskclock library's ClockContract (not available): the alarms table of the
 * app's provider (yo.app.provider.YoAppContentProvider).
 */
public final class ClockContract {
	public static final String AUTHORITY = "yo.free.deskclock.provider";

	public interface AlarmsColumns {
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
		String HOUR = "hour";
		String MINUTES = "minutes";
		String DAYS_OF_WEEK = "daysofweek";
		String ENABLED = "enabled";
		String VIBRATE = "vibrate";
		String LABEL = "label";
		String RINGTONE = "ringtone";
		String DELETE_AFTER_USE = "delete_after_use";
	}
}
