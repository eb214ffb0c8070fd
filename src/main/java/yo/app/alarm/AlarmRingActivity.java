package yo.app.alarm;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.deskclock.RingtoneDefaults;
import com.android.deskclock.provider.Alarm;

import rs.lib.sound.RsSoundManager;
import yo.app.R;
import yo.host.ui.alarm.AlarmListActivity;

/**
 * Rings an alarm until dismissed: the app's own sound plays as a VillageAlarmProgram, other sounds
 * as a ringtone. A one-time alarm is then turned off (or deleted) and the next ring is scheduled.
 */
public class AlarmRingActivity extends Activity {
	public static final String EXTRA_ALARM_ID = "alarmId";

	private Alarm myAlarm;
	private AlarmProgram myProgram;
	private RsSoundManager mySoundManager;
	private Ringtone myRingtone;
	private Vibrator myVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myAlarm = Alarm.getAlarm(getContentResolver(), getIntent().getLongExtra(EXTRA_ALARM_ID, -1));
		if (myAlarm == null) {
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.alarm_ring_activity);
		((TextView) findViewById(R.id.alarm_ring_time)).setText(AlarmListActivity.formatTime(this, myAlarm));
		((TextView) findViewById(R.id.alarm_ring_label)).setText(myAlarm.label);
		findViewById(R.id.alarm_dismiss).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		if (RingtoneDefaults.DEFAULT_RINGTONE_URI.equals(myAlarm.alert)) {
			mySoundManager = new RsSoundManager(this, "sound");
			myProgram = new VillageAlarmProgram(mySoundManager);
			myProgram.start();
		} else if (myAlarm.alert != null && !Alarm.SILENT_ALARM_URI.equals(myAlarm.alert)) {
			myRingtone = RingtoneManager.getRingtone(this, myAlarm.alert);
			if (myRingtone != null) myRingtone.play();
		}
		if (myAlarm.vibrate) {
			myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			myVibrator.vibrate(new long[]{500, 500}, 0);
		}
	}

	private void dismiss() {
		if (!myAlarm.daysOfWeek.isRepeating()) {
			if (myAlarm.deleteAfterUse) {
				Alarm.deleteAlarm(getContentResolver(), myAlarm.id);
			} else {
				myAlarm.enabled = false;
				Alarm.updateAlarm(getContentResolver(), myAlarm);
			}
		}
		AlarmScheduler.scheduleNext(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (myProgram != null) myProgram.stop();
		if (mySoundManager != null) mySoundManager.dispose();
		if (myRingtone != null) myRingtone.stop();
		if (myVibrator != null) myVibrator.cancel();
		super.onDestroy();
	}
}
