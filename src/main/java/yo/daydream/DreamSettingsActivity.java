/*
 * Preference screen for the daydream options. The activity puts MyFragment into its content area.
 * The fragment loads dream_settings and localizes its titles on create. On every start, fill()
 * copies the OptionsDream values into the widgets, and on every pause, apply() writes them back
 * and commits them with Options.geti().apply(). Tapping set_as_daydream closes the screen with
 * result code 6. Sound volume is kept as a float fraction in OptionsDream and shown as an integer
 * percent.
 */
package yo.daydream;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.ui.options.AbstractSettingsActivity;
import yo.host.ui.options.SoundPreference;

public class DreamSettingsActivity extends AbstractSettingsActivity {
	/**
	 * Boolean intent extra that the fragment reads into myIsInApp; it defaults to false when the
	 * extra is absent.
	 */
	public static final String EXTRA_IN_APP = "inApp";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyFragment()).commit();
		setTitle(rs.lib.locale.RsLocale.get("Daydream"));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment implements OnPreferenceChangeListener, OnPreferenceClickListener {
		private boolean myIsInApp = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.dream_settings);

			myIsInApp = getActivity().getIntent().getBooleanExtra(DreamSettingsActivity.EXTRA_IN_APP, false);

			PreferenceScreen root = (PreferenceScreen)findPreference("root");

			// No null check here, so dream_settings must define a set_as_daydream preference.
			findPreference("set_as_daydream").setTitle(rs.lib.locale.RsLocale.get("Set As Daydream"));

			Preference p = findPreference("sound");
			if (p != null) {
				p.setTitle(rs.lib.locale.RsLocale.get("Sound"));
			}

			p = findPreference("full_screen");
			p.setTitle(rs.lib.locale.RsLocale.get("Full Screen"));

			p = findPreference("night_mode");
			p.setTitle(rs.lib.locale.RsLocale.get("Night mode"));
			p.setSummary(rs.lib.locale.RsLocale.get("Very dim display (for dark rooms)"));
		}

		@Override
		public void onStart() {
			super.onStart();
			// Runs on every onStart, so the widgets are reloaded from OptionsDream each time the
			// fragment becomes visible.
			fill();
		}

		@Override
		public void onPause() {
			// Runs before super.onPause, so edits are saved whenever the fragment leaves the
			// foreground, including after the finish() in onPreferenceClick.
			apply();
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			Preference p = findPreference("set_as_daydream");
			// The click listener is attached on every resume; fill and apply use other preferences
			// without any listener.
			p.setOnPreferenceClickListener(this);
		}

		private void fill() {
			PreferenceScreen root = (PreferenceScreen)findPreference("root");
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// Converts the stored fraction to a percent by truncating: 0.756 becomes 75.6, then
			// 75.
			int v = (int)(OptionsDream.getSoundVolume() * 100);
			soundPreference.setValue(v);

			CheckBoxPreference fs = (CheckBoxPreference)findPreference("full_screen");
			if (fs != null) {
				fs.setChecked(OptionsDream.isFullscreen());
			}

			CheckBoxPreference nm = (CheckBoxPreference)findPreference("night_mode");
			if (nm != null) {
				nm.setChecked(OptionsDream.isNightMode());
			}

		}

		private void apply() {
			CheckBoxPreference fs = (CheckBoxPreference)findPreference("full_screen");
			if (fs != null) {
				OptionsDream.setFullscreen(fs.isChecked());
			}

			CheckBoxPreference nm = (CheckBoxPreference)findPreference("night_mode");
			if (nm != null) {
				OptionsDream.setNightMode(nm.isChecked());
			}

			SoundPreference sp = (SoundPreference)findPreference("sound");
			// The inverse of fill: 75 becomes 0.75. Dividing by 100f keeps the result fractional,
			// where integer division would give 0 for every value below 100.
			float v = sp.getValue()/100f;
			OptionsDream.setSoundVolume(v);
			sp.clean();

			// Commits all options once, after the three dream values have been set.
			Options.geti().apply();
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The key match ignores case; clicks on other preferences are also reported as
			// handled.
			if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
				// Returns result code 6 to the caller and closes the screen; onPause still saves
				// the current values through apply().
				getActivity().setResult(6);
				getActivity().finish();
			}
			return true;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Accepts every change; values are read from the widgets in apply() rather than here.
			return true;
		}
	}
}
