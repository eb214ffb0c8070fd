/*
 * Unit system picker listing five preset systems by localized name in one check set. A click only
 * remembers the chosen id. onStop selects the chosen system through UnitManager, and onStart
 * re-checks whichever system is active.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.RsUtil;

import yo.app.R;

@SuppressLint("NewApi")
public class TvUnitSystemFragment extends GuidedStepFragment {
	private static final String[] UNIT_SYSTEM_IDS = new String[] {
		"us",
		"metric",
		"uk",
		"finland",
		"russia",
	};
	private String mySelectedSystemId;
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// Reuses the "Unit system:" label: "Unit system:" loses its colon and spaces and becomes
		// "Unit system".
		String title = RsLocale.get("Unit system:");
		// drop the trailing colon of the label
		int i = title.lastIndexOf(":");
		if (i != -1) title = title.substring(0, i);
		title = title.trim();
		String breadcrumb = null;
		String description = null;
		return new GuidanceStylist.Guidance(RsLocale.get(title), description, breadcrumb,
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// If the active system is not one of the five presets, no action is checked here.
		mySelectedSystemId = UnitManager.geti().getUnitSystem().getId();
		int n = UNIT_SYSTEM_IDS.length;
		for(int i = 0; i < n; i++) {
			String id = UNIT_SYSTEM_IDS[i];
			UnitSystem system = UnitManager.geti().getUnitSystem(id);
			String label = RsLocale.get(system.getName());
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(label)
				.checkSetId(1)
				.build();
			if (RsUtil.equal(id, mySelectedSystemId)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids are indices into UNIT_SYSTEM_IDS.
		int selIndex = (int)(action.getId());
		mySelectedSystemId = UNIT_SYSTEM_IDS[selIndex];
		
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		String unitSystemId = UnitManager.geti().getUnitSystem().getId();
		int selIndex = Arrays.asList(UNIT_SYSTEM_IDS).indexOf(unitSystemId);
		// An active id outside the list, such as "custom", checks "us" here, while
		// mySelectedSystemId keeps "custom". Leaving without a click therefore keeps the custom
		// system.
		if (selIndex == -1) selIndex = 0;
		GuidedAction action = getActions().get(selIndex);
		action.setChecked(true);
		mySelectedSystemId = unitSystemId;
	}

	@Override
	public void onStop() {
		super.onStop();
		apply();
	}

	/**
	 * Runs on every stop, even without a click, reselecting the current system in that case.
	 */
	private void apply() {
		UnitManager.geti().selectUnitSystem(mySelectedSystemId);
	}
}
