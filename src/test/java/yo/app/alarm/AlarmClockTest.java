/*
 * Checks that alarms written through the alarm content provider come back from it with their time
 * and repeat days, and that next-ring times are computed correctly. It also checks that the
 * scheduler hands the earliest enabled alarm to the system AlarmManager and that a repeat-days
 * dialog discards edits when it is cancelled. Both tests register YoAppContentProvider under
 * ClockContract.AUTHORITY, so every Alarm call on the ContentResolver reaches it.
 */
package yo.app.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.ClockContract;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.RsSystemContext;
import yo.app.provider.YoAppContentProvider;
import yo.host.ui.alarm.AlarmEditActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmClockTest {
	/** Alarms kept by the provider come back with their days, and the system alarm is set for the next enabled one. */
	@Test
	public void savedAlarmsAreReadBackAndTheNextOneIsScheduled() {
		Application app = RuntimeEnvironment.getApplication();
		// The guard keeps a later test in the same run from initializing the shared system context
		// a second time.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(app);
		Robolectric.setupContentProvider(YoAppContentProvider.class, ClockContract.AUTHORITY);
		ContentResolver cr = app.getContentResolver();

		Alarm weekdays = new Alarm(7, 30);
		// Day index 0 is Monday and index 4 is Friday, as the boolean array asserted below shows.
		weekdays.daysOfWeek.setDay(0, true);
		weekdays.daysOfWeek.setDay(4, true);
		Alarm.addAlarm(cr, weekdays);
		Alarm off = new Alarm(0, 1);
		off.enabled = false;
		Alarm.addAlarm(cr, off);

		Alarm read = Alarm.getAlarm(cr, weekdays.id);
		assertEquals(7, read.hour);
		assertEquals(30, read.minutes);
		assertArrayEquals(new boolean[]{true, false, false, false, true, false, false}, read.daysOfWeek.getBooleanArray());
		// The disabled alarm is counted too, so this expects a store that held no alarms before
		// the test.
		assertEquals(2, Alarm.getAlarms(cr).size());

		// Wednesday 15 May 2024, 08:00: Monday/Friday 7:30 rings on Friday; a one-time alarm today or tomorrow
		Calendar now = new GregorianCalendar(2024, Calendar.MAY, 15, 8, 0);
		// At 08:00 on the Wednesday, Monday's 7:30 has already gone by, so the next match is
		// Friday at 7:30, two days later.
		assertEquals(new GregorianCalendar(2024, Calendar.MAY, 17, 7, 30), read.getNextAlarmTime(now));
		// A non-repeating alarm still ahead today rings today: 09:00 is after 08:00, so it keeps
		// the same day.
		assertEquals(new GregorianCalendar(2024, Calendar.MAY, 15, 9, 0), new Alarm(9, 0).getNextAlarmTime(now));
		// An alarm set exactly at the current minute counts as already past: 08:00 against 08:00
		// rolls over to 08:00 the next day.
		assertEquals(new GregorianCalendar(2024, Calendar.MAY, 16, 8, 0), new Alarm(8, 0).getNextAlarmTime(now));

		AlarmScheduler.scheduleNext(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The disabled 0:01 alarm is skipped, so the enabled Monday/Friday alarm is the only
		// candidate, measured against the real clock.
		assertEquals(read.getNextAlarmTime(Calendar.getInstance()).getTimeInMillis(), am.getNextAlarmClock().getTriggerTime());
		// The default of -1 makes the check fail if the show intent lacks the alarm id extra.
		assertEquals(weekdays.id, shadowOf(am.getNextAlarmClock().getShowIntent()).getSavedIntent().getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1));

		Alarm.deleteAlarm(cr, weekdays.id);
		assertNull(Alarm.getAlarm(cr, weekdays.id));
	}

	/** Days toggled in a cancelled repeat dialog are dropped: confirming it later saves the days it showed. */
	@Test
	public void cancelledRepeatTogglesAreNotSaved() {
		Application app = RuntimeEnvironment.getApplication();
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(app);
		Robolectric.setupContentProvider(YoAppContentProvider.class, ClockContract.AUTHORITY);
		Alarm alarm = new Alarm(7, 30);
		alarm.daysOfWeek.setDay(0, true);
		Alarm.addAlarm(app.getContentResolver(), alarm);
		AlarmEditActivity activity = Robolectric.buildActivity(AlarmEditActivity.class, new Intent().putExtra(AlarmEditActivity.EXTRA_ALARM_ID, alarm.id)).setup().get();

		activity.getPreferenceScreen().onItemClick(null, null, 2, 0); // "repeat"
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is Tuesday. It is switched on in the dialog only, and the negative button then
		// discards it.
		shadowOf(dialog).clickOnItem(1); // Tuesday on, then Cancel
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the dismissal work posted by the button before the dialog is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		activity.getPreferenceScreen().onItemClick(null, null, 2, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean[] saved = Alarm.getAlarm(app.getContentResolver(), alarm.id).daysOfWeek.getBooleanArray();
		// The delete runs before the assertion, so a failing check still leaves no alarm behind.
		Alarm.deleteAlarm(app.getContentResolver(), alarm.id); // the alarm store outlives the test
		assertArrayEquals(new boolean[]{true, false, false, false, false, false, false}, saved);
	}
}
