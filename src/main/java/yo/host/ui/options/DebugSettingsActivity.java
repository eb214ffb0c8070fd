/*
 * Hosts the Debug settings screen, a preference fragment with two checkboxes for the FPS counter
 * and the debug panel. The checkboxes are loaded from OptionsDebug each time the fragment starts.
 * They are written back, followed by Options.apply, each time it pauses.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;

public class DebugSettingsActivity extends AbstractSettingsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		MyFragment fragment = new MyFragment();
		getSupportFragmentManager().beginTransaction().replace( android.R.id.content, fragment).commit();	
		
		setTitle( RsLocale.get( "Debug" ) );  
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment 
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.debug_settings);
			localizeStrings();
		}
		
		private void localizeStrings() 
		{ 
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

		/**
		 * Both keys must exist in the debug settings XML; nothing is removed here, so the casts
		 * and calls have no null checks.
		 */
		private void fill()
		{
			CheckBoxPreference checkPreference = null;
			
			checkPreference = (CheckBoxPreference)findPreference( "fps_counter" );
			checkPreference.setChecked(OptionsDebug.isFpsCounterVisible());

			checkPreference = (CheckBoxPreference)findPreference( "debug_panel" );
			checkPreference.setChecked(OptionsDebug.isPanelVisible());
		}				
		
		/**
		 * Both flags are written before Options.apply, so a single apply covers both changes.
		 */
		private void apply()
		{
			CheckBoxPreference checkPreference = null;
			
			checkPreference = (CheckBoxPreference)findPreference( "fps_counter" );
			OptionsDebug.setFpsCounterVisible(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference)findPreference( "debug_panel" );
			OptionsDebug.setPanelVisible(checkPreference.isChecked());
			
			final Options options = Options.geti();
			options.apply();
		}
	}

}
