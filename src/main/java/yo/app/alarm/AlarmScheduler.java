package yo.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.deskclock.provider.Alarm;

import java.util.Calendar;

/**
 * Keeps one system alarm set: the earliest next ring of the enabled alarms, which opens
 * AlarmRingActivity. Call after every change to the alarms.
 */
public class AlarmScheduler {
	public static void scheduleNext(Context context) {
		Calendar now = Calendar.getInstance();
		Alarm next = null;
		Calendar nextTime = null;
		for (Alarm alarm : Alarm.getAlarms(context.getContentResolver())) {
			if (!alarm.enabled) continue;
			Calendar time = alarm.getNextAlarmTime(now);
			if (nextTime == null || time.before(nextTime)) {
				next = alarm;
				nextTime = time;
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmRingActivity.class);
		if (next != null) intent.putExtra(AlarmRingActivity.EXTRA_ALARM_ID, next.id);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);
		if (next == null) am.cancel(pi);
		else if (Build.VERSION.SDK_INT >= 21) am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTime.getTimeInMillis(), pi), pi);
		else am.set(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), pi);
	}
}
