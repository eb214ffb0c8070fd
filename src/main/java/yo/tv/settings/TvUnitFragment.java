/*
 * Unit picker for one measurement aspect named in the fragment arguments. "pressureLevel" offers
 * sea and location levels; any other aspect lists the keys of its UnitMap group. Action ids are
 * indices into myUnitIds. onStart re-checks the active unit and resets the modified flag. onStop
 * writes a changed choice into the "custom" unit system and selects it.
 */
package yo.tv.settings;

import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

public class TvUnitFragment extends GuidedStepFragment {
	/**
	 * Argument key that must be set; onCreateActions reads it through getArguments before building
	 * anything.
	 */
	public static String EXTRA_ASPECT_ID = "aspectId";
	private static final String[] UNIT_SYSTEM_IDS = new String[] {
		"us",
		"metric",
		"uk",
		"finland",
		"russia",
	};
	/**
	 * Reset in onStart and set by any click; apply writes only when it is true.
	 */
	private boolean myIsModified = false;
	private String mySelectedUnitId;
	private String[] myUnitIds;
	private String myAspectId;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// myAspectId comes from onCreateActions, so the title depends on that having run first.
		String aspectTitle = Aspects.getTitle(myAspectId);
		String title = RsLocale.get(aspectTitle);
		String breadcrumb = null;
		String description = null;
		return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		myAspectId = getArguments().getString(EXTRA_ASPECT_ID);
		UnitSystem system = UnitManager.geti().getUnitSystem();
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			mySelectedUnitId = system.getPressureLevel();
			myUnitIds = new String[]{"sea", "location"};
		}
		else {
			mySelectedUnitId = system.getUnit(myAspectId);
			Map<String, Object> map = UnitMap.geti().getGroup(myAspectId);
			myUnitIds = new String[map.size()];
			// Index order follows the map's key iteration, and that order ties each action id to
			// its unit for this instance.
			map.keySet().toArray(myUnitIds);
		}
		int n = myUnitIds.length;
		for (int i = 0; i < n; i++) {
			String id = myUnitIds[i];
			String label;
			if (RsUtil.equal(myAspectId, "pressureLevel")) {
				label = "sea".equals(id) ? RsLocale.get("Sea level") : RsLocale.get("Location level");
			}
			else {  
				// Non-pressure units are labelled by their postfix.
				label = Units.getPostfix(id);
			}
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(label)
				.checkSetId(1)
				.build();
		
			if (RsUtil.equal(id, mySelectedUnitId)) {
				action.setChecked(true);
			}
			actions.add(action);

		}
		
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int i = (int)(action.getId());
		mySelectedUnitId = myUnitIds[i];
		myIsModified = true;
			
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		myIsModified = false;
		UnitSystem system = UnitManager.geti().getUnitSystem();
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			mySelectedUnitId = system.getPressureLevel();
		}
		else {
			mySelectedUnitId = system.getUnit(myAspectId);
		}
		int selIndex = Arrays.asList(myUnitIds).indexOf(mySelectedUnitId);
		// If the active unit is not in the list, the first action is checked instead.
		if (selIndex == -1) selIndex = 0;
		GuidedAction action = getActions().get(selIndex);
		action.setChecked(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		apply();
	}

	private void apply() {
		if (!myIsModified) return;
		// Changes are saved into the "custom" system, which is then applied and selected even if
		// another system was active.
		UnitSystem system = UnitManager.geti().getUnitSystem("custom");
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			system.setPressureLevel(mySelectedUnitId);
		}
		else {
			system.setUnit(myAspectId, mySelectedUnitId);
		}
		system.apply();
		UnitManager.geti().selectUnitSystem("custom");
	}

}
