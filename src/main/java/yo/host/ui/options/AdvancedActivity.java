/*
 * Hosts the Advanced settings screen as a preference fragment. The fragment builds its list from
 * an XML resource and drops entries that do not apply: the weather link when D.debug is false, and
 * the redeem and restore entries for a non-free license. The fun checkbox is loaded from the
 * options on start and written back on pause. Taps on redeem, restore and report close the screen
 * with result codes 3, 4 and 5 for the caller to act on, while the weather entry opens a nested
 * settings screen.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;

public class AdvancedActivity extends AbstractSettingsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		MyFragment fragment = new MyFragment();
		// The fragment replaces the activity's root content view, so no layout file is needed.
		getSupportFragmentManager().beginTransaction().replace( android.R.id.content, fragment).commit();	
		
		setTitle( RsLocale.get( "Advanced" ) );  
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment
			implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
	{
		private static final int ACTIVITY_REQUEST_WEATHER = 1;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.advanced_settings);
			PreferenceScreen prefRoot = (PreferenceScreen) findPreference("root");

			Preference weatherPref = findPreference("weather");
 			// Removed preferences are no longer returned by findPreference, which is why fill
 			// null-checks every entry that may be removed here.
 			if (!D.debug) {
				prefRoot.removePreference(weatherPref);
			} else {
 				weatherPref.setTitle(RsLocale.get("Weather"));
			}
			Preference funPref = findPreference("fun");
			funPref.setTitle(RsLocale.get("I want to have fun"));
			funPref.setSummary(RsLocale.get("Enable surprises"));

			boolean isFree = Host.geti().getModel().getLicenseManager().isFree();

			Preference redeemCodePref = findPreference("redeem_code");
			if (isFree) {
 				redeemCodePref.setTitle(RsLocale.get("Redeem code"));
			}
			else {
 				prefRoot.removePreference(redeemCodePref);
			}

			Preference restorePrivilegesPref = findPreference("restore_privileges");
			if (isFree) {
 				restorePrivilegesPref.setTitle(RsLocale.get("Restore privileges"));
			}
			else {
 				prefRoot.removePreference(restorePrivilegesPref);
			}

			Preference sendReportPref = findPreference("send_report");
  			sendReportPref.setTitle(RsLocale.get("Send report"));

		}
		
		/**
		 * Filling on every start re-reads the option each time the screen becomes visible again,
		 * for example after returning from the weather screen.
		 */
		@Override
		public void onStart()
		{
			super.onStart();
			
			fill();
		}		
		
		/**
		 * Saving on pause writes the checkbox before the screen is left by any route, including
		 * the finish calls in onPreferenceClick, and then calls Options.apply.
		 */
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
			Preference preference = null;
			CheckBoxPreference checkPreference = null;

 			preference = findPreference( "weather" );
 			if (preference != null) {
				preference.setOnPreferenceClickListener(this);
			}
  			// The fun entry is never removed in onCreate, so it is cast and used without a null
  			// check.
  			checkPreference = (CheckBoxPreference)findPreference( "fun" );
			checkPreference.setChecked(OptionsGeneral.isFunEnabled());

 			preference = findPreference( "redeem_code" );
 			if (preference != null) {
				preference.setOnPreferenceClickListener(this);
			}

 			preference = findPreference( "restore_privileges" );
 			if (preference != null) {
				preference.setOnPreferenceClickListener(this);
			}

 			preference = findPreference( "send_report" );
 			if (preference != null) {
				preference.setOnPreferenceClickListener(this);
			}

		}				
		
		private void apply()
		{
			CheckBoxPreference checkPreference = null;
 			checkPreference = (CheckBoxPreference)findPreference( "fun" );
 			OptionsGeneral.setFunEnabled(checkPreference.isChecked());

			final Options options = Options.geti();
			options.apply();
		}

		/**
		 * Returns true only for the four known keys, matched ignoring case; any other key returns
		 * false.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean isProcessed = false;

			String key = preference.getKey();
			if ("weather".equalsIgnoreCase(key)) {
				isProcessed = true;
				Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
				// If a weather settings activity is already in the task, the activities above it
				// are cleared and it is brought forward instead of a second copy being started.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, ACTIVITY_REQUEST_WEATHER);
			} else if ("redeem_code".equalsIgnoreCase(key)) {
				isProcessed = true;
				getActivity().setResult(3);
				getActivity().finish();
			} else if ("restore_privileges".equalsIgnoreCase(key)) {
				isProcessed = true;
				getActivity().setResult(4);
				getActivity().finish();
			} else if ("send_report".equalsIgnoreCase(key)) {
				isProcessed = true;
				getActivity().setResult(5);
				getActivity().finish();
			}

			return isProcessed;
		}
	}

}
