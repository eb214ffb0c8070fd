/*
 * Runs the main settings screen: the activity fills its content area with a preference fragment,
 * and the fragment does the real work. The fragment localizes titles once in onCreate. On every
 * onResume it wires click listeners, removes or restores entries based on license, store, API
 * level and debug mode, and loads stored values in fill(). On every onPause, apply() writes the
 * parallax, full-screen and volume values back to the options model. Clicks on navigation entries
 * start sub-screens. Some sub-screens return a result code that the fragment passes on to this
 * activity's caller by setting the same result and finishing.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.RsLocale;
import rs.lib.util.RsAndroidUtil;

import yo.app.AppUtil;
import yo.app.R;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Version;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsSound;
import yo.host.ui.alarm.AlarmListActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends AbstractSettingsActivity {
    /**
     * Request code for the advanced screen. Request codes are only compared in onActivityResult
     * and result codes only against resultCode, so equal numbers in the two groups do not clash.
     */
    public static final int ACTIVITY_REQUEST_ADVANCED = 1;

    /**
     * Result codes handed back to whoever started this activity. They start at 1, so none equals
     * Activity.RESULT_CANCELED (0) or RESULT_OK (-1).
     */
    public static final int RESULT_GET_FULL_VERSION = 1;
    public static final int RESULT_UPDATE_WEATHER = 2;
    /**
     * Request code for the daydream screen. It shares the value 2 with RESULT_UPDATE_WEATHER,
     * which is harmless because the two groups are checked in different places.
     */
    public static final int ACTIVITY_REQUEST_DAYDREAM = 2;
    public static final int RESULT_REDEEM_CODE = 3;
    public static final int RESULT_RESTORE_PRIVILEGES_CODE = 4;
    public static final int RESULT_SEND_REPORT_CODE = 5;
    public static final int RESULT_SET_AS_DAYDREAM  = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace() removes any fragment already in the content container, so a fragment restored
        // by super.onCreate after recreation is swapped out rather than stacked under the new one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyFragment()).commit();
        String title = RsLocale.get("Options");
        // A translation equal to "Options" is shown as "Settings"; any other translation is shown
        // unchanged.
        setTitle(title.equals("Options") ? "Settings" : title);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Handles navigation clicks, relays results from sub-screens and syncs the options model with
     * the controls.
     */
    public static class MyFragment extends android.support.v4.preference.PreferenceFragment implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {
        /**
         * Cached debug entry. After it is removed from the "more" category, findPreference no
         * longer finds it, so this reference is what lets a later onResume add it back.
         */
        private Preference myDebugPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sends one analytics screen view each time the fragment is created.
            Tracker tracker = Host.geti().getTracker();
            tracker.setScreenName("Settings");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            // The XML must be inflated before any findPreference below. Each lookup assumes its
            // key exists, except full_screen, which is null-checked.
            addPreferencesFromResource(R.xml.settings);
            
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference p = findPreference("get_full_version");
            p.setTitle(RsLocale.get("Get Full Version"));
            // Picks the summary text. "No advertising" is used when getRaw returns a value for it.
            // Otherwise the longer text is tried, and if getRaw also returns null for that one,
            // the short key is used again and passed to RsLocale.get.
            String summary = "No advertising";
            if (RsLocale.getRaw(summary) == null) {
                summary = "No ads, no limitations, all landscapes available";
                if (RsLocale.getRaw(summary) == null) summary = "No advertising";
            }
            p.setSummary(RsLocale.get(summary));


            p = findPreference("units");
            p.setTitle(RsLocale.get("Units"));
            
            p = findPreference("notification");
            p.setTitle(RsLocale.get("Notification"));
            p.setSummary(RsLocale.get("Temperature in Status Bar"));

            p = findPreference("alarm_clock");
            p.setTitle(RsLocale.get("Alarm Clock"));
            p.setSummary(RsLocale.get("Wake up with YoWindow"));

            p = findPreference("sound");
            p.setTitle(RsLocale.get("Sound"));
            
            p = findPreference("view");
            p.setTitle(RsLocale.get("View"));

            p = findPreference("parallax_effect");
            p.setTitle(RsLocale.get("Parallax effect"));
            p.setSummary(RsLocale.get("An illusion of 3D space when you tilt the device"));

            p = findPreference("full_screen");
            if (p != null) {
              p.setTitle(RsLocale.get("Full Screen"));
            }

            p = findPreference("wallpaper");
            // Only "Wallpaper" is localized; the "Android " prefix stays fixed.
            p.setTitle("Android " + RsLocale.get("Wallpaper"));
            p = findPreference("dream");
            p.setTitle(RsLocale.get("Daydream"));
            // "more" is a category (it is cast to PreferenceCategory in onResume); here only its
            // title is set.
            p = findPreference("more");

            p.setTitle(RsLocale.get("More"));
            p = findPreference("advanced");
            p.setTitle(RsLocale.get("Advanced"));
            p = findPreference("about");
            p.setTitle(RsLocale.get("About"));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns true for every key handled below and false for unknown keys. Keys are
            // compared ignoring case.
            boolean result = true;
            String key = preference.getKey();
            if ("get_full_version".equalsIgnoreCase(key)) {
                // This screen does not handle the purchase itself: it returns
                // RESULT_GET_FULL_VERSION and closes so the caller can act on it.
                getActivity().setResult(RESULT_GET_FULL_VERSION);
                getActivity().finish();
            }
            else if ("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                // CLEAR_TOP means that if the target activity is already in the task, the
                // activities above it are cleared instead of stacking a second copy. The other
                // branches use the same flag.
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("alarm_clock".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AlarmListActivity.class);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("dream".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starts the daydream screen only if the intent resolves to an activity. Otherwise
                // the click does nothing but is still reported as handled.
                boolean isCallable = RsAndroidUtil.isCallable(getActivity(), intent);
                if (isCallable) {
                    startActivityForResult(intent, ACTIVITY_REQUEST_DAYDREAM);
                }
            }
            else if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Started for a result so that redeem, restore and send-report requests chosen
                // there can be passed on in onActivityResult.
                startActivityForResult(intent, ACTIVITY_REQUEST_ADVANCED);
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results from the fragment's own startActivityForResult calls arrive here with the
            // request codes used above.
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case ACTIVITY_REQUEST_ADVANCED:
                    // Only these three codes are passed on. Any other code, such as
                    // RESULT_CANCELED from the back button, leaves this screen open.
                    if (resultCode == RESULT_REDEEM_CODE || resultCode == RESULT_RESTORE_PRIVILEGES_CODE || resultCode == RESULT_SEND_REPORT_CODE) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                case ACTIVITY_REQUEST_DAYDREAM:
                    // Closes settings and returns RESULT_SET_AS_DAYDREAM only when the daydream
                    // screen reported it.
                    if (resultCode == RESULT_SET_AS_DAYDREAM) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
            }
        }

        @Override
        public void onResume() {
            // Runs on every return to the screen, so each entry's listener and visibility is
            // recomputed from the current license, store, API level and debug state.
            super.onResume();
            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            
            Preference p = findPreference("get_full_version");
            // Free users get the purchase entry wired up. Licensed users have it removed from the
            // root screen, which is its direct parent.
            boolean isFree = Host.geti().getModel().getLicenseManager().isFree();
            if (isFree) {
                p.setOnPreferenceClickListener(this);
            } else {
                // The entry may already have been removed on an earlier resume, in which case
                // findPreference returns null.
                if (p != null) {
                  root.removePreference(p);
                }
            }
            
            p = findPreference("units");
            p.setOnPreferenceClickListener(this);
            // The summary is refreshed on each resume, so a change made in the units screen shows
            // when the user returns.
            p.setSummary(AppUtil.formatUnitSystemSummary());
            
            p = findPreference("notification");
            p.setOnPreferenceClickListener(this);
            p = findPreference("alarm_clock");
            if (p != null) {
              p.setOnPreferenceClickListener(this);
            }
            p = findPreference("full_screen");

            // Wallpaper and daydream are removed through this category because removePreference
            // only removes direct children of the group it is called on.
            PreferenceCategory android = (PreferenceCategory) root.findPreference("android");

            p = findPreference("wallpaper");
            if (p != null) {
                // Amazon builds hide the wallpaper entry; all other stores keep it clickable.
                if (Version.STORE == HostModel.Store.AMAZON) {
                    android.removePreference(p);
                }
                else {
                    p.setOnPreferenceClickListener(this);
                }
            }

            int api = Build.VERSION.SDK_INT;
            // The daydream entry is kept only on API level 18 (JELLY_BEAN_MR2) or higher.
            boolean isDaydreamSupported = api >= Build.VERSION_CODES.JELLY_BEAN_MR2;

            p = findPreference("dream");
            if (isDaydreamSupported) {
                p.setOnPreferenceClickListener(this);
            }
            else {
                if (p != null) {
                    android.removePreference(p);
                }
            }


            p = findPreference("advanced");
            p.setOnPreferenceClickListener(this);
            
            PreferenceCategory more = (PreferenceCategory)findPreference("more");
            // The debug entry is captured on the first resume, while it is still in the hierarchy.
            if (myDebugPref == null) {
                myDebugPref = root.findPreference("debug");
            }
            Preference debugPref = myDebugPref;
            debugPref.setOnPreferenceClickListener(this);
            // Adding or removing on each resume lets a debug-mode change made on the debug screen
            // take effect when the user returns.
            if (OptionsDebug.isDebugMode()) {
                more.addPreference(debugPref);
            } else {
                more.removePreference(debugPref);
            }
            
           p = findPreference("about");
           p.setOnPreferenceClickListener(this);

            // Called last, so the controls show the stored option values each time the screen
            // becomes visible.
            fill();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Saves whenever the screen leaves the foreground, including when a sub-screen is
            // opened.
            apply();
        }
        
        /**
         * Copies stored options into the controls; apply() is the reverse.
         */
        private void fill() {
            CheckBoxPreference p = (CheckBoxPreference)findPreference("parallax_effect");
            p.setChecked(OptionsGeneral.isParallaxEnabled());
            
            p = (CheckBoxPreference)findPreference("full_screen");
            if (p != null) {
              p.setChecked(OptionsGeneral.isImmersiveModeEnabled());
            }
            SoundPreference sp = (SoundPreference)findPreference("sound");
            float volume = OptionsSound.getVolume();
            // Volume is stored as 0..1 and shown as a 0..100 seek bar. The cast truncates, so
            // 0.755 becomes 75.
            int v = (int)(volume*100);

            // setValue only records the value; the seek bar takes it up the next time the row is
            // bound.
            sp.setValue(v);
        }

        private void apply() {
            CheckBoxPreference p = (CheckBoxPreference)findPreference("parallax_effect");
            OptionsGeneral.setParallaxEnabled(p.isChecked());
            
            p = (CheckBoxPreference)findPreference("full_screen");
            if (p != null) {
              OptionsGeneral.setImmersiveModeEnabled(p.isChecked());
            }
            SoundPreference sp = (SoundPreference)findPreference("sound");
            // The reverse of the scaling in fill(): progress 75 gives 0.75.
            float volume = (float)sp.getValue()/100f;
            OptionsSound.setVolume(volume);
            // Releases the preview loop and sound manager so preview audio stops when the screen
            // is left. The next drag recreates them.
            sp.clean();
            
            // Called once, after all three option setters above.
            Options.geti().apply();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change as is. Checkbox states are read in apply() rather than here.
            boolean result = true;
            return result;
        }
    }
}
