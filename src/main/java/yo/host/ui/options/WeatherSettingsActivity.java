/*
 * Lets the user pick a current-weather provider, a forecast provider and whether the USA forecast
 * provider is NWS, through preferences loaded from an XML resource. The fragment fills the two
 * lists with fixed provider ids and their display names, loads the stored choices from
 * OptionsWeather each time it starts, and writes them back each time it pauses. The empty id
 * stands for an unset option: it is shown as the first list entry and stored as null. Each summary
 * shows the label of the selected id and is refreshed on load and on every change.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Arrays;
import java.util.List;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.model.options.OptionsWeather;
import yo.lib.model.weather.WeatherManager;

/**
 * Only hosts MyFragment as the whole content view and sets a localized title.
 */
public class WeatherSettingsActivity extends AbstractSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyFragment()).commit();
        this.setTitle(RsLocale.get("Weather"));
    }

    /**
     * The same instance handles changes from both provider lists, which it tells apart by
     * preference key.
     */
    public static class MyFragment extends android.support.v4.preference.PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * List value used in place of a null provider id, since a ListPreference value cannot be
         * null; fill() maps null to it and apply() maps it back.
         */
        private static final String DEFAULT = "";
        private List<String> myCurrentWeatherValues;
        private String[] myCurrentWeatherLabels;
        /**
         * Index i here matches index i in myCurrentWeatherLabels, and entry 0 is the fallback when
         * an id is not found.
         */
        private static final String[] CURRENT_WEATHER_VALUES = {"", "metar", "owm", "wunderground"};
        private List<String> myForecastValues;
        private String[] myForecastLabels;
        private static final String[] FORECAST_VALUES = {"", "yrno"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.weather_settings);
            String weatherProviderId;

            //current weather
            myCurrentWeatherLabels = new String[CURRENT_WEATHER_VALUES.length];
            // Labels are built in the same order as the ids, so a list position can be turned into
            // a display name.
            for (int i = 0; i < CURRENT_WEATHER_VALUES.length; i++) {
                weatherProviderId = CURRENT_WEATHER_VALUES[i];
                myCurrentWeatherLabels[i] = WeatherManager.getProviderName(weatherProviderId);
            }

            // Kept as a List so the summary update can find an id's position with indexOf.
            myCurrentWeatherValues = Arrays.asList(CURRENT_WEATHER_VALUES);

            // These keys must match those declared in R.xml.weather_settings, or findPreference
            // returns null and the cast call fails.
            ListPreference currentWeatherListPreference = (ListPreference) findPreference("current_weather_provider");
            currentWeatherListPreference.setOnPreferenceChangeListener(this);
            currentWeatherListPreference.setTitle(RsLocale.get("Current weather"));
            currentWeatherListPreference.setEntries(myCurrentWeatherLabels);
            currentWeatherListPreference.setEntryValues(CURRENT_WEATHER_VALUES);

            //forecast
            myForecastLabels = new String[FORECAST_VALUES.length];
            for (int i = 0; i < FORECAST_VALUES.length; i++) {
                weatherProviderId = FORECAST_VALUES[i];
                myForecastLabels[i] = WeatherManager.getProviderName(weatherProviderId);
            }

            myForecastValues = Arrays.asList(FORECAST_VALUES);

            ListPreference forecastListPreference = (ListPreference) findPreference("forecast_provider");
            forecastListPreference.setOnPreferenceChangeListener(this);
            forecastListPreference.setTitle(RsLocale.get("Weather forecast"));
            forecastListPreference.setEntries(myForecastLabels);
            forecastListPreference.setEntryValues(FORECAST_VALUES);

            // Only the title is set here; the checked state comes from fill() and is saved by
            // apply().
            CheckBoxPreference forUsaCheckBox = (CheckBoxPreference) findPreference("nws_forecast_for_usa");
            forUsaCheckBox.setTitle(RsLocale.get("NWS forecasts for the USA"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reloads stored values on every start, so choices saved elsewhere show up when the
            // screen returns.
            fill();
        }

        @Override
        public void onPause() {
            // Saves the current widget values before the fragment is paused.
            apply();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String key = preference.getKey();
            boolean handled = true;
            if ("current_weather_provider".equalsIgnoreCase(key)) {
                updateCurrentWeatherSummary((String) value);
            } else if ("forecast_provider".equalsIgnoreCase(key)) {
                updateForecastSummary((String) value);
            } else handled = false;

            return handled;
        }


        /**
         * Pushes stored options into the widgets and their summaries; the checkbox is checked only
         * when the stored USA id is exactly "nws".
         */
        private void fill() {
            String providerId;

            // current weather
            ListPreference currentWeatherPreference = (ListPreference) findPreference("current_weather_provider");
            providerId = OptionsWeather.getCurrentProviderId();
            // A null stored id selects the empty entry, so the list shows the first label.
            if (providerId == null) providerId = DEFAULT;
            currentWeatherPreference.setValue(providerId);
            updateCurrentWeatherSummary(providerId);

            // forecast
            ListPreference forecastProviderPreference = (ListPreference) findPreference("forecast_provider");
            providerId = OptionsWeather.getForecastProviderId();
            if (providerId == null) providerId = DEFAULT;
            forecastProviderPreference.setValue(providerId);
            updateForecastSummary(providerId);

            // NWS forecast
            CheckBoxPreference forUsaCheckBox = (CheckBoxPreference) findPreference("nws_forecast_for_usa");
            providerId = OptionsWeather.getUsaForecastProviderId();
            forUsaCheckBox.setChecked(RsUtil.equal(providerId, "nws"));

        }

        /**
         * Finds the id's position and shows the matching label, e.g. "owm" has index 2, so
         * myCurrentWeatherLabels[2] becomes the summary; an unknown id is logged and falls back to
         * index 0.
         */
        private void updateCurrentWeatherSummary(String providerId) {
            ListPreference preference = (ListPreference) findPreference("current_weather_provider");
            int index = myCurrentWeatherValues.indexOf(providerId);
            if (index == -1) {
                D.severeStackTrace("current weather provider not found");
                index = 0;
            }
            preference.setSummary(myCurrentWeatherLabels[index]);
        }

        /**
         * Same lookup for the forecast list, e.g. "yrno" gives index 1; an unknown id is logged
         * with its value and shows label 0.
         */
        private void updateForecastSummary(String providerId) {
            ListPreference preference = (ListPreference) findPreference("forecast_provider");
            int index = myForecastValues.indexOf(providerId);
            if (index < 0) {
                D.severeStackTrace(
                        "forecast provider not found, index=" + index +
                                ", id=" + providerId
                );
                index = 0;
            }
            preference.setSummary(myForecastLabels[index]);
        }

        /**
         * Writes all three choices back; the empty list value is stored as null and an unchecked
         * box stores a null USA provider.
         */
        private void apply() {
            ListPreference currentWeatherPreference = (ListPreference) findPreference("current_weather_provider");
            String weatherProviderId = currentWeatherPreference.getValue();
            if (DEFAULT.equals(weatherProviderId)) weatherProviderId = null;
            OptionsWeather.setCurrentProviderId(weatherProviderId);

            ListPreference forecastPreference = (ListPreference) findPreference("forecast_provider");
            String forecast = forecastPreference.getValue();
            if (DEFAULT.equals(forecast)) forecast = null;
            OptionsWeather.setForecastProviderId(forecast);

            CheckBoxPreference nwsForecastCheckBoxPreference = (CheckBoxPreference) findPreference("nws_forecast_for_usa");
            String nwsForecast = null;
            // Only the id "nws" is ever written here, matching the value fill() checks for.
            if (nwsForecastCheckBoxPreference.isChecked()) nwsForecast = "nws";
            OptionsWeather.setUsaForecastProviderId(nwsForecast);

        }
    }
}
