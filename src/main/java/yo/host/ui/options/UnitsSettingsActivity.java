/*
 * Implements the units screen, where the user can pick a predefined unit system from a dialog or
 * change the unit of single aspects. Editing an aspect switches the selection to the "custom"
 * system, first seeding it with the units currently shown. The fragment builds one list per
 * aspect, but the pressure aspect gets a sea/location level list instead. It fills the lists from
 * a unit system on start and after each dialog choice, and it commits the chosen system only in
 * onPause. Static helpers supply the localized names of the systems.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.Map;

import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

import yo.app.R;

public class UnitsSettingsActivity extends AbstractSettingsActivity {
	private static final String KEY_UNIT_SYSTEM = "unit_system";
	private static final String KEY_ASPECTS = "aspects";


	/**
	 * The order here is the order of dialog items, and it is also the index used to map a dialog
	 * click or a current system back to a name.
	 */
	private static final String[] UNIT_SYSTEM_IDS = new String[] {
			"us",
			"metric",
			"uk",
			"finland",
			"russia"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyFragment()).commit();
		setTitle(RsLocale.get("Units"));
	}

	public static String getCurrentUnitsName() {
		UnitSystem unitSystem = UnitManager.geti().getUnitSystem();
		// An id that is not listed, such as "custom", gives -1 and therefore an empty name.
		int index = org.apache.commons.lang3.ArrayUtils.indexOf(UNIT_SYSTEM_IDS, unitSystem.getId());
		if (index == -1) return "";

		String[] names = createUnitSystemNames();
		String unitsName = names[index];
		return unitsName;
	}

	private static String[] createUnitSystemNames() {
		String[] names = new String[UNIT_SYSTEM_IDS.length];
		int length = UNIT_SYSTEM_IDS.length;
		for(int i = 0; i < length; i++) {
			String id = UNIT_SYSTEM_IDS[i];
			// Names are looked up and localized on every call.
			names[i] = RsLocale.get(UnitManager.geti().getUnitSystem(id).getName());
		}
		return names;
	}

	public static class MyFragment extends android.support.v4.preference.PreferenceFragment implements Preference.OnPreferenceChangeListener {
		public static final String PRESSURE_LEVEL = "pressure_level";
		private static final String PRESSURE_PREF = "pressureLevel";
		private static final String CUSTOM_SYSTEM = "custom";

		/**
		 * System id chosen on this screen. It is only passed to UnitManager in apply().
		 */
		private String mySelectedSystemId;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.units_settings);
			Preference p;
			p = findPreference(KEY_UNIT_SYSTEM);
			String title = RsLocale.get("Unit system:");
			// Drops the trailing colon and anything after it, e.g. "Unit system:" becomes "Unit
			// system".
			int i = title.lastIndexOf(":");
			if (i != -1) title = title.substring(0, i);
			title.trim();
			
			p.setTitle(title);
			
			UnitSystem unitSystem = UnitManager.geti().getUnitSystem();
			mySelectedSystemId = unitSystem.getId();
			p.setSummary(RsLocale.get(unitSystem.getName()));
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					createUnitSystemDialog();
					return false;
				}
			});

			addPreferenceItems();
		}

		private void createUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setItems(createUnitSystemNames(), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// which is the item's index in createUnitSystemNames(), which follows the same
			    	// order as UNIT_SYSTEM_IDS.
			    	String id = UNIT_SYSTEM_IDS[which];
			    	onUnitSystemSelected(id);
			    }
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
		
		@Override
		public void onStart() {
			super.onStart();
			fillWithUnitSystem(UnitManager.geti().getUnitSystem());
		}

		@Override
		public void onPause() {
			// The selection is committed before the superclass pause runs.
			apply();
			super.onPause();
		}

		private void onUnitSystemSelected(String id) {
			mySelectedSystemId = id;
			// Updates only the displayed values; nothing reaches UnitManager until onPause.
			fillWithUnitSystem(UnitManager.geti().getUnitSystem(id));
		}

		@Override
		public boolean onPreferenceChange	(Preference preference, Object newValue)  {
			String key = preference.getKey();
			
			UnitSystem customSystem = UnitManager.geti().getUnitSystem(CUSTOM_SYSTEM);
			
			// The first edit made while a predefined system is selected copies every shown unit
			// into custom. Example: with metric selected, changing temperature leaves custom
			// holding metric's other units plus the new temperature. Later edits skip the copy.
			if (!RsUtil.equal(mySelectedSystemId, CUSTOM_SYSTEM)) {
				fillCustomSystem();
				Preference unitsPref = findPreference(KEY_UNIT_SYSTEM);
				unitsPref.setSummary(RsLocale.get(customSystem.getName()));
			}
			
			mySelectedSystemId = CUSTOM_SYSTEM;

			ListPreference lp = (ListPreference)preference;
			CharSequence[] values = lp.getEntryValues();
			// Finds the label for the chosen value. newValue comes from this list's own entry
			// values, so it is found.
			int i= org.apache.commons.lang3.ArrayUtils.indexOf(values, newValue);
			
			preference.setSummary(lp.getEntries()[i]);

			// The pressure level is stored apart from the aspect units.
			if (PRESSURE_LEVEL.equals(key)) {
				customSystem.setPressureLevel((String) newValue);
			} else {
				customSystem.setUnit(key, (String) newValue);
			}
			
			// Returning true lets the ListPreference store the new value.
			return true;
		}
		
		private void fillCustomSystem() {
			UnitSystem customSystem = UnitManager.geti().getUnitSystem(CUSTOM_SYSTEM);
			int i, n = Aspects.ALL.length;
			for(i = 0; i < n; i++) {
				String aspect = Aspects.ALL[i];
				// The pressure aspect has no list under its own key; its level is copied
				// separately after the loop.
				if (RsUtil.equal(PRESSURE_PREF, aspect)) {
					continue;
				}
				
				ListPreference lp = (ListPreference)findPreference(aspect);
				customSystem.setUnit(aspect, lp.getValue());
			}
			ListPreference lp = (ListPreference)findPreference(PRESSURE_LEVEL);
			customSystem.setPressureLevel(lp.getValue());
		}

		private void addPreferenceItems() {
			int i, n;
			
			PreferenceCategory aspectsPC = (PreferenceCategory)findPreference(KEY_ASPECTS);
			aspectsPC.setTitle(RsLocale.get("Units"));

			n = Aspects.ALL.length;
			for(i = 0; i < n; i++) {
				String aspect = Aspects.ALL[i];
				// At the pressure aspect's position, the sea/location level list is added instead
				// of a unit list.
				if (RsUtil.equal(aspect, PRESSURE_PREF)) {
					aspectsPC.addPreference(createPressureLevelPreference());
					continue;
				}
				CustomListPreference p = new CustomListPreference(getActivity());
				Map<String, Object> units = UnitMap.geti().getGroup(aspect);
				// Entry labels are unit postfixes and entry values are unit ids, paired by index
				// in the map's key iteration order.
				String[] unitIDs = new String[units.size()];
				units.keySet().toArray(unitIDs);
				
				
				String[] unitPostfixes = new String[units.size()];

				int j;
				for(j = 0; j < unitIDs.length; j++) {
					unitPostfixes[j] = Units.getPostfix(unitIDs[j]);
				}

				p.setEntries(unitPostfixes);
				p.setEntryValues(unitIDs);
				p.setOnPreferenceChangeListener(this);
				p.setKey(aspect);
				// Aspects.TITLES is indexed in step with Aspects.ALL.
				p.setTitle(RsLocale.get(Aspects.TITLES[i]));
				
				aspectsPC.addPreference(p);
			}

		}

		private void apply() {
			// Selects the chosen system, then applies the custom system even when a predefined one
			// was chosen.
			UnitManager.geti().selectUnitSystem(mySelectedSystemId);
			UnitManager.geti().getUnitSystem(CUSTOM_SYSTEM).apply();
		}

		private void fillWithUnitSystem(UnitSystem unitSystem) {
			int i, n = Aspects.ALL.length;
			for (i = 0; i < n; i++) {
				String aspect = Aspects.ALL[i];
				
				// For the pressure aspect this lookup finds no list, but the result is skipped
				// before use.
				ListPreference p = (ListPreference)findPreference(aspect);
				if (RsUtil.equal(aspect, PRESSURE_PREF)) {
					continue;
				}
				
				String unitId = unitSystem.getUnit(aspect);
				p.setValue(unitId);
				
				int unitIndex = p.findIndexOfValue(unitId);
				// A unit id that is missing from the list's entries throws rather than showing a
				// wrong summary.
				if (unitIndex == -1) throw new RuntimeException("unitIndex = " + unitIndex + ", unitId=" + unitId + ", aspectId=" + aspect);

				CharSequence[] al = p.getEntries();
				CharSequence unitName = al[unitIndex];
				unitName = RsLocale.get(unitName.toString());

				p.setSummary(unitName);
			}
			String pressureLevel = unitSystem.getPressureLevel();
			fillPressureLevel(pressureLevel);
			Preference p = findPreference(KEY_UNIT_SYSTEM);

			String name = unitSystem.getName();
			
			name = RsLocale.get(name);

			p.setSummary(name);
		}

		private CustomListPreference createPressureLevelPreference() {
			CustomListPreference p = new CustomListPreference(getActivity());
			
			String[] levels = new String[] {"sea", "location"};
			
			String[] names = new String[] {RsLocale.get("Sea level"), RsLocale.get("Location level")};
			p.setEntries(names);
			p.setEntryValues(levels);
			p.setOnPreferenceChangeListener(this);
			p.setKey(PRESSURE_LEVEL);
			p.setTitle(RsLocale.get(RsLocale.get("Display pressure for")));
			return p;
		}

		private void fillPressureLevel(String pressureLevel) {
			ListPreference pressureLP = (ListPreference)findPreference(PRESSURE_LEVEL);
			pressureLP.setValue(pressureLevel);
			// Any level other than "sea" is labeled "Location level".
			String pressureLevelName = "sea".equals(pressureLevel) ? RsLocale.get("Sea level") : RsLocale.get("Location level");
			pressureLP.setSummary(pressureLevelName);
		}
	}

}
