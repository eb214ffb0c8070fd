/*
 * Loads one alarm from the content provider by id, fills the preference screen from it, and writes
 * every preference change back with Alarm.updateAlarm. Time and delete are handled as clicks: time
 * opens a picker, delete removes the alarm and closes the screen. Each pause reschedules the next
 * alarm, so edits take effect once the screen is left.
 */
package yo.host.ui.alarm;

import android.app.TimePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.android.deskclock.AlarmPreference;
import com.android.deskclock.RepeatPreference;
import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.RepeatDays;

import yo.app.R;
import yo.app.alarm.AlarmScheduler;

/**
 * Edits one alarm of the provider (EXTRA_ALARM_ID); every change is saved at once.
 */
public class AlarmEditActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public static final String EXTRA_ALARM_ID = "alarmId";

	private Alarm myAlarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is used when the extra is missing; when no alarm is found the screen closes before
		// any preference is loaded.
		myAlarm = Alarm.getAlarm(getContentResolver(), getIntent().getLongExtra(EXTRA_ALARM_ID, -1));
		if (myAlarm == null) {
			finish();
			return;
		}
		// Every key looked up below must exist in this XML, since the findPreference results are
		// used without null checks.
		addPreferencesFromResource(R.xml.alarm_edit);
		((CheckBoxPreference) listen("enabled")).setChecked(myAlarm.enabled);
		((RepeatPreference) listen("repeat")).setRepeatDays(myAlarm.daysOfWeek);
		((AlarmPreference) listen("ringtone")).setRingtoneUri(myAlarm.alert);
		((CheckBoxPreference) listen("vibrate")).setChecked(myAlarm.vibrate);
		// The summary shows the label text and is set again on each change.
		EditTextPreference label = (EditTextPreference) listen("label");
		label.setText(myAlarm.label);
		label.setSummary(myAlarm.label);
		findPreference("time").setOnPreferenceClickListener(this);
		findPreference("delete").setOnPreferenceClickListener(this);
		updateTimeSummary();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// One call here covers every change made on this screen, whatever its kind.
		AlarmScheduler.scheduleNext(this);
	}

	/**
	 * Finds a preference, routes its changes to onPreferenceChange and returns it for setup.
	 */
	private Preference listen(String key) {
		Preference p = findPreference(key);
		p.setOnPreferenceChangeListener(this);
		return p;
	}

	private void updateTimeSummary() {
		findPreference("time").setSummary(AlarmListActivity.formatTime(this, myAlarm));
	}

	public boolean onPreferenceChange(Preference p, Object value) {
		String key = p.getKey();
		// Each value's type comes from its preference: Boolean for check boxes, RepeatDays for
		// repeat, String for ringtone and label, where an empty ringtone string means
		// SILENT_ALARM_URI.
		if ("enabled".equals(key)) myAlarm.enabled = (Boolean) value;
		else if ("repeat".equals(key)) myAlarm.daysOfWeek.set((RepeatDays) value);
		else if ("vibrate".equals(key)) myAlarm.vibrate = (Boolean) value;
		else if ("ringtone".equals(key)) myAlarm.alert = "".equals(value) ? Alarm.SILENT_ALARM_URI : Uri.parse((String) value);
		else if ("label".equals(key)) {
			myAlarm.label = (String) value;
			p.setSummary(myAlarm.label);
		}
		// Every change is saved at once; returning true lets the preference keep the new value
		// too.
		Alarm.updateAlarm(getContentResolver(), myAlarm);
		return true;
	}

	public boolean onPreferenceClick(Preference p) {
		if ("delete".equals(p.getKey())) {
			Alarm.deleteAlarm(getContentResolver(), myAlarm.id);
			finish();
			return true;
		}
		// Any click that is not delete is the "time" preference, the only other one given this
		// listener.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				// The picker's 24-hour mode follows the device setting; the chosen time is saved
				// at once and the summary reformatted.
				myAlarm.hour = hour;
				myAlarm.minutes = minute;
				Alarm.updateAlarm(getContentResolver(), myAlarm);
				updateTimeSummary();
			}
		}, myAlarm.hour, myAlarm.minutes, DateFormat.is24HourFormat(this)).show();
		return true;
	}
}
