/*
 * The constructor starts ringing at once. The alarm's alert picks the app's own program, a system
 * ringtone or silence, and vibration runs alongside when the alarm asks for it. Both dismiss and
 * snooze call stop() first, so nothing keeps ringing once the user acts. Each then hands the next
 * system alarm to AlarmScheduler.
 */
package yo.app.alarm;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.android.deskclock.RingtoneDefaults;
import com.android.deskclock.provider.Alarm;

import rs.lib.sound.RsSoundManager;

/**
 * Rings an alarm in the main window while its prompt shows: the app's own sound plays as a
 * VillageAlarmProgram through the app's sound manager, other sounds as a ringtone. Dismiss turns a
 * one-time alarm off (or deletes it) and schedules the next ring; snooze rings it again later.
 */
public class AlarmRinger {
	private Context myContext;
	private Alarm myAlarm;
	private AlarmProgram myProgram;
	private Ringtone myRingtone;
	private Vibrator myVibrator;

	public AlarmRinger(Context context, Alarm alarm, RsSoundManager soundManager) {
		myContext = context;
		myAlarm = alarm;
		// The default ringtone URI selects the app's program instead of a system ringtone; a null
		// or silent alert plays no sound.
		if (RingtoneDefaults.DEFAULT_RINGTONE_URI.equals(myAlarm.alert)) {
			myProgram = new VillageAlarmProgram(soundManager);
			myProgram.start();
		} else if (myAlarm.alert != null && !Alarm.SILENT_ALARM_URI.equals(myAlarm.alert)) {
			myRingtone = RingtoneManager.getRingtone(context, myAlarm.alert);
			// getRingtone can return null; then only the vibration, if enabled, remains.
			if (myRingtone != null) myRingtone.play();
		}
		if (myAlarm.vibrate) {
			myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 500 ms, vibrates 500 ms, and repeat index 0 loops it from the
			// start until cancel() in stop().
			myVibrator.vibrate(new long[]{500, 500}, 0);
		}
	}

	public void dismiss() {
		stop();
		// A repeating alarm stays enabled as it is; either way the schedule is rebuilt so the next
		// enabled alarm gets the system alarm.
		if (!myAlarm.daysOfWeek.isRepeating()) {
			if (myAlarm.deleteAfterUse) {
				Alarm.deleteAlarm(myContext.getContentResolver(), myAlarm.id);
			} else {
				myAlarm.enabled = false;
				Alarm.updateAlarm(myContext.getContentResolver(), myAlarm);
			}
		}
		AlarmScheduler.scheduleNext(myContext);
	}

	public void snooze() {
		stop();
		AlarmScheduler.snooze(myContext, myAlarm);
	}

	public void stop() {
		// Only the parts the constructor actually started are non-null, so each check skips what
		// never ran.
		if (myProgram != null) myProgram.stop();
		if (myRingtone != null) myRingtone.stop();
		if (myVibrator != null) myVibrator.cancel();
	}
}
