/*
 * Hosts the Notification settings screen: a master Show Notifications checkbox and two dependent
 * checkboxes, one for lock screen display and one for status bar temperature. Dependents are
 * removed on API levels without support for them. All three are loaded from OptionsNotification on
 * start and written back with Options.apply both on pause and after every click. Clicking the
 * master checkbox enables or disables the dependents.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsNotification;

public class NotificationSettingsActivity extends AbstractSettingsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		MyFragment fragment = new MyFragment();
		getSupportFragmentManager().beginTransaction().replace( android.R.id.content, fragment).commit();	
		
		setTitle( RsLocale.get( "Notification" ) );  
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment
			implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.notification_settings);
			PreferenceScreen prefRoot = (PreferenceScreen)findPreference( "root" );

			Preference pref = findPreference( "show" );
			pref.setTitle( RsLocale.get( "Show Notifications" ) );

			// At creation the dependents' enabled state follows whether the show preference itself
			// is enabled, before fill has set any checked values.
			boolean isEnabled = pref.isEnabled();
			setChildrenVisible(isEnabled);

			Preference pref2 = findPreference("show_on_lock_screen");
			pref2.setTitle( RsLocale.get("Show on Lock Screen") );
			// Lock screen display is offered only from Lollipop; a removed entry makes
			// findPreference return null later, so fill and apply check for it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				prefRoot.removePreference(pref2);

			}

			pref2 = findPreference("show_temperature_in_status_bar");
			pref2.setTitle( RsLocale.get("Temperature in Status Bar") );
			pref2.setSummary( RsLocale.get("Show temperature for \"Home\" location") );
			// Status bar temperature is offered only from Jelly Bean, with the same null handling
			// in fill and apply.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				prefRoot.removePreference(pref2);
			}
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			
			fill();
		}		
		
		@Override
		public void onPause()
		{
			apply();
			super.onPause();
		}		

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}

		private void fill()
		{
 			// The show entry is never removed, so unlike the two dependents it needs no null
 			// check.
 			CheckBoxPreference checkPreferenceShow = (CheckBoxPreference)findPreference( "show" );
			checkPreferenceShow.setChecked(OptionsNotification.isNotificationsEnabled());
			checkPreferenceShow.setOnPreferenceClickListener(this);

			CheckBoxPreference checkPreference = null;
			
			checkPreference = (CheckBoxPreference)findPreference("show_on_lock_screen");
			if (checkPreference != null) {
				checkPreference.setChecked(OptionsNotification.showOnLockScreen());
				checkPreference.setOnPreferenceClickListener(this);
			}

			checkPreference = (CheckBoxPreference)findPreference("show_temperature_in_status_bar");
			if (checkPreference != null) {
				checkPreference.setChecked(OptionsNotification.isTemperatureEnabled());
				checkPreference.setOnPreferenceClickListener(this);
			}
		}				
		
		private void apply()
		{
			CheckBoxPreference checkPreference = (CheckBoxPreference)findPreference( "show" );
			OptionsNotification.setNotificationsEnabled(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference)findPreference("show_on_lock_screen");
			if (checkPreference != null) {
				OptionsNotification.setShowOnLockScreen(checkPreference.isChecked());
			}

			checkPreference = (CheckBoxPreference)findPreference("show_temperature_in_status_bar");
			if (checkPreference != null) {
				OptionsNotification.setTemperatureEnabled(checkPreference.isChecked());
			}

			final Options options = Options.geti();
			options.apply();
		}

		/**
		 * By the time the click listener runs, the checkbox has already toggled, so isChecked is
		 * the new value. Every click is saved at once through apply rather than waiting for pause.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();

			if ("show".equalsIgnoreCase(key)) {
				boolean isChecked = ((CheckBoxPreference)preference).isChecked();
				setChildrenVisible(isChecked);
			}

			apply();

			return true;
		}

		/**
		 * Toggles enabled state rather than visibility: disabled dependents stay listed but greyed
		 * out, and the null checks skip any entry removed for the API level.
		 */
		private void setChildrenVisible(boolean isVisible) {
			Preference preference = findPreference("show_on_lock_screen");
			if (preference != null) {
				preference.setEnabled(isVisible);
			}

			preference = findPreference("show_temperature_in_status_bar");
			if (preference != null) {
				preference.setEnabled(isVisible);
			}
		}
	}

}
