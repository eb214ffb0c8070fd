/*
 * Drives the settings screens under Robolectric with the host started against a stub server. The
 * test toggles parallax, checks that pausing the activity writes the options file, and follows the
 * units link into UnitsSettingsActivity. There it checks that choosing the metric preset fills the
 * unit preferences. It also checks that changing a single unit moves the selection to a custom
 * system built from the preset plus that one edit.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.server.YoServer;
import yo.stubs.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class SettingsActivityTest {
	@Before
	public void setUp() throws Exception {
		int port = WeatherServer.start(0);
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		// Starting the host first sets up the Options and UnitManager singletons that the screens
		// read.
		Host.geti();
	}

	@Test
	public void settingsSaveOnPauseAndUnitsScreenSwitchesTheSystem() throws Exception {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// The settings fragment sits in android.R.id.content, so it is looked up by that container
		// id.
		SettingsActivity.MyFragment f = (SettingsActivity.MyFragment)settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Units", f.findPreference("units").getTitle());
		CheckBoxPreference parallax = (CheckBoxPreference)f.findPreference("parallax_effect");
		boolean parallaxWas = OptionsGeneral.isParallaxEnabled();
		assertEquals(parallaxWas, parallax.isChecked());
		// Only the checkbox changes here; the option itself is expected to change when the
		// activity pauses.
		parallax.setChecked(!parallaxWas);

		f.onPreferenceClick(f.findPreference("units"));
		// Robolectric records the started intent without launching it, and that intent is reused
		// to build the units activity.
		Intent next = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(UnitsSettingsActivity.class.getName(), next.getComponent().getClassName());
		settings.pause();
		assertEquals(!parallaxWas, OptionsGeneral.isParallaxEnabled());
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
		// The file on disk must match the in-memory options exactly once the pause has saved them.
		assertEquals(Options.geti().getJson().toString(), JsonUtil.load(file).toString());

		// Selecting "us" first means that choosing item 1 (metric) is a real change.
		UnitManager.geti().selectUnitSystem("us");
		ActivityController<UnitsSettingsActivity> units = Robolectric.buildActivity(UnitsSettingsActivity.class, next).setup();
		UnitsSettingsActivity.MyFragment uf = (UnitsSettingsActivity.MyFragment)units.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		Preference systemPref = uf.findPreference("unit_system");
		systemPref.getOnPreferenceClickListener().onPreferenceClick(systemPref);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		ListPreference temperature = (ListPreference)uf.findPreference("temperature");
		// The temperature preference shows the metric unit as soon as the dialog item is chosen,
		// before any pause.
		assertEquals(UnitManager.geti().getUnitSystem("metric").getUnit("temperature"), temperature.getValue());
		units.pause();
		// The chosen unit system becomes current when the units activity pauses.
		assertEquals("metric", UnitManager.geti().getUnitSystem().getId());

		// editing one unit leaves the preset: the custom system takes the metric units and the edit
		units.resume();
		ListPreference wind = (ListPreference)uf.findPreference("wind_speed");
		// This picks an entry value different from the current one: index 1 if the current value
		// is at index 0, otherwise index 0.
		String otherWind = wind.getEntryValues()[wind.findIndexOfValue(wind.getValue()) == 0 ? 1 : 0].toString();
		// Calling the change handler directly stands in for the user picking another wind unit in
		// the list.
		uf.onPreferenceChange(wind, otherWind);
		units.pause();
		assertEquals("custom", UnitManager.geti().getUnitSystem().getId());
		assertEquals(otherWind, UnitManager.geti().getUnitSystem().getUnit("wind_speed"));
		// Units that were not edited keep their metric values in the custom system.
		assertEquals(UnitManager.geti().getUnitSystem("metric").getUnit("temperature"), UnitManager.geti().getUnitSystem().getUnit("temperature"));
	}
}
