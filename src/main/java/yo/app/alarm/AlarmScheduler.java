/*
 * scheduleNext scans every alarm, keeps the enabled one with the earliest next time from now, and
 * points request code 0 at it, replacing the earlier pending intent; with no enabled alarm it
 * cancels that intent. Snooze uses request code 1, so a snoozed ring and the scheduled ring do not
 * overwrite each other. Both open AppActivity with ACTION_ALARM and carry the alarm id as an
 * extra.
 */
package yo.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.deskclock.provider.Alarm;

import java.util.Calendar;

import yo.app.activity.AppActivity;

/**
 * Keeps one system alarm set: the earliest next ring of the enabled alarms, which opens the main
 * window (AppActivity) with that alarm. Call after every change to the alarms. A snoozed alarm
 * rings once more on a system alarm of its own.
 */
public class AlarmScheduler {
	public static final String EXTRA_ALARM_ID = "alarmId";
	/** Neither the code nor the alarm rows hold a snooze time: the deskclock's default length. */
	public static final int SNOOZE_MINUTES = 10;

	public static void scheduleNext(Context context) {
		Calendar now = Calendar.getInstance();
		Alarm next = null;
		Calendar nextTime = null;
		for (Alarm alarm : Alarm.getAlarms(context.getContentResolver())) {
			if (!alarm.enabled) continue;
			Calendar time = alarm.getNextAlarmTime(now);
			// The strict before() means that on equal times the alarm met first in the list is
			// kept.
			if (nextTime == null || time.before(nextTime)) {
				next = alarm;
				nextTime = time;
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The intent is built even when next is null: cancel matches by request code and intent,
		// ignoring extras, so it still removes the one set for an alarm.
		PendingIntent pi = createRingIntent(context, 0, next);
		if (next == null) am.cancel(pi);
		else set(am, nextTime.getTimeInMillis(), pi);
	}

	public static void snooze(Context context, Alarm alarm) {
		// Example: snoozing at 7:00 sets the ring for 7:10, 10 × 60000 = 600000 ms after now.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		set(am, System.currentTimeMillis() + SNOOZE_MINUTES * 60000L, createRingIntent(context, 1, alarm));
	}

	private static PendingIntent createRingIntent(Context context, int requestCode, Alarm alarm) {
		Intent intent = new Intent(context, AppActivity.class).setAction(AppActivity.ACTION_ALARM);
		if (alarm != null) intent.putExtra(EXTRA_ALARM_ID, alarm.id);
		// FLAG_UPDATE_CURRENT rewrites the extras of an existing intent with the same request
		// code, so the alarm id always follows the latest choice; FLAG_IMMUTABLE only exists from
		// API 23.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

	private static void set(AlarmManager am, long ms, PendingIntent pi) {
		// setAlarmClock (API 21+) also shows the time as the user's next alarm clock; setExact
		// (19+) keeps the time exact; before 19 plain set was already exact.
		if (Build.VERSION.SDK_INT >= 21) am.setAlarmClock(new AlarmManager.AlarmClockInfo(ms, pi), pi);
		else if (Build.VERSION.SDK_INT >= 19) am.setExact(AlarmManager.RTC_WAKEUP, ms, pi);
		else am.set(AlarmManager.RTC_WAKEUP, ms, pi);
	}
}
