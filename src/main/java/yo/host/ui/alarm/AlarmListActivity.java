/*
 * Shows the provider's alarms through an array adapter that is refilled from the provider on every
 * resume and after each addition. Refills and check-box toggles end with
 * AlarmScheduler.scheduleNext, so scheduling follows the stored set. formatTime is shared with the
 * edit screen to show an alarm's time in the device's time format.
 */
package yo.host.ui.alarm;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.deskclock.provider.Alarm;

import java.util.Calendar;

import yo.app.R;
import yo.app.alarm.AlarmScheduler;

/**
 * The alarms stored in the app's provider: a check box turns one on or off, a tap opens it in
 * AlarmEditActivity, the button adds one at a picked time.
 */
public class AlarmListActivity extends AppCompatActivity {
	private ArrayAdapter<Alarm> myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.alarm_clock);
		setContentView(R.layout.alarm_list_activity);
		myAdapter = new ArrayAdapter<Alarm>(this, R.layout.alarm_list_item) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are recycled: a view is inflated only when none is passed in, and every
				// field and the click listener are set again for the current alarm.
				if (view == null) view = getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
				final Alarm alarm = getItem(position);
				((TextView) view.findViewById(R.id.alarm_time)).setText(formatTime(AlarmListActivity.this, alarm));
				((TextView) view.findViewById(R.id.alarm_days)).setText(alarm.daysOfWeek.toString(AlarmListActivity.this, true));
				CheckBox enabled = (CheckBox) view.findViewById(R.id.alarm_enabled);
				enabled.setChecked(alarm.enabled);
				// A click listener, not a checked-change one, so the setChecked above never writes
				// back to the provider.
				enabled.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Changes the Alarm held by the adapter and saves it at once.
						alarm.enabled = ((CheckBox) v).isChecked();
						Alarm.updateAlarm(getContentResolver(), alarm);
						AlarmScheduler.scheduleNext(AlarmListActivity.this);
					}
				});
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.alarm_list);
		// Shown whenever the adapter holds no alarms.
		list.setEmptyView(findViewById(R.id.alarm_empty));
		list.setAdapter(myAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlarmListActivity.this, AlarmEditActivity.class);
				// Only the id is passed; the edit screen reads the alarm again from the provider.
				intent.putExtra(AlarmEditActivity.EXTRA_ALARM_ID, myAdapter.getItem(position).id);
				startActivity(intent);
			}
		});
		findViewById(R.id.alarm_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker starts at the current time.
				Calendar now = Calendar.getInstance();
				new TimePickerDialog(AlarmListActivity.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						Alarm.addAlarm(getContentResolver(), new Alarm(hour, minute));
						// Rereads the whole list so the new alarm appears, then reschedules.
						reload();
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(AlarmListActivity.this)).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume picks up changes and deletions made in AlarmEditActivity.
		reload();
	}

	private void reload() {
		myAdapter.clear();
		myAdapter.addAll(Alarm.getAlarms(getContentResolver()));
		AlarmScheduler.scheduleNext(this);
	}

	public static String formatTime(android.content.Context context, Alarm alarm) {
		// Only hour and minute are set on today's calendar, and only the time is formatted.
		// Example: hour 7, minute 5 shows as "7:05 AM" or "07:05", depending on the device's
		// format.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		return DateFormat.getTimeFormat(context).format(c.getTime());
	}
}
