/*
 * Lets the user edit the wallpaper options on a preference screen. The fragment copies the option
 * values into the widgets in onStart, then copies them back and applies the options in onPause.
 * Each preference key in the XML must match a key used here, and every one except sound must be a
 * CheckBoxPreference.
 */
package yo.wallpaper;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.ui.options.AbstractSettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.wallpaper.model.options.OptionsWallpaper;
import yo.wallpaper.model.options.OptionsWallpaperInspector;

/**
 * The wallpaper's settings, named in its meta-data; edits are saved when the screen pauses.
 */
public class WallpaperSettingsActivity extends AbstractSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyFragment()).commit();
		setTitle(RsLocale.get("Wallpaper"));
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wallpaper_settings);
			// Titles are set in code so they follow RsLocale.
			findPreference("sound").setTitle(RsLocale.get("Sound"));
			findPreference("dynamic").setTitle(RsLocale.get("Animation"));
			findPreference("parallax_effect").setTitle(RsLocale.get("Parallax effect"));
			findPreference("inspector").setTitle(RsLocale.get("Weather details"));
			findPreference("shift").setTitle(RsLocale.get("Lift above the launch bar"));
			findPreference("dark_glass").setTitle(RsLocale.get("Dark glass"));
		}

		@Override
		public void onStart() {
			super.onStart();
			((SoundPreference)findPreference("sound")).setValue((int)(OptionsWallpaper.getSoundVolume() * 100));
			// Read on every start, so values changed elsewhere show up again.
			check("dynamic").setChecked(OptionsWallpaper.isDynamicMode());
			check("parallax_effect").setChecked(OptionsWallpaper.isParallaxEnabled());
			check("inspector").setChecked(OptionsWallpaperInspector.isVisible());
			check("shift").setChecked(OptionsWallpaper.isShiftEnabled());
			check("dark_glass").setChecked(OptionsWallpaper.isDarkGlass());
		}

		@Override
		public void onPause() {
			SoundPreference sound = (SoundPreference)findPreference("sound");
			// Back to 0..1: a slider value of 35 becomes 0.35.
			OptionsWallpaper.setSoundVolume(sound.getValue() / 100f);
			sound.clean();
			OptionsWallpaper.setDynamicMode(check("dynamic").isChecked());
			OptionsWallpaper.setParallaxEnabled(check("parallax_effect").isChecked());
			OptionsWallpaperInspector.setVisible(check("inspector").isChecked());
			OptionsWallpaper.setShiftEnabled(check("shift").isChecked());
			OptionsWallpaper.setDarkGlass(check("dark_glass").isChecked());
			// The setters only mark the options invalid; this single apply covers all of them.
			Options.geti().apply();
			super.onPause();
		}

		private CheckBoxPreference check(String key) {
			// Throws ClassCastException if the preference under key is not a checkbox.
			return (CheckBoxPreference)findPreference(key);
		}
	}
}
