/*
 * Lists the unit settings as a leanback guided step and opens a child step for the one picked.
 * Action ids and list positions must line up, because updateDescriptions indexes the list by
 * position and onGuidedActionClicked maps ids back to aspects. Descriptions show the current
 * values and are refreshed on every start.
 */
package yo.tv.settings;

import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

/**
 * Units step: the unit system first, then one action per aspect of Aspects.ALL (action id = aspect
 * index + 1), each opening its own picking step.
 */
public class TvUnitsFragment extends GuidedStepFragment {
	private static final int ID_UNIT_SYSTEM = 0;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.get("Units"), null, null, null);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String title = RsLocale.get("Unit system:");
		// The label loses its last colon and everything after it, then is trimmed: "Unit system:"
		// becomes "Unit system".
		int i = title.lastIndexOf(":");
		if (i != -1) title = title.substring(0, i);
		actions.add(new GuidedAction.Builder(getActivity()).id(ID_UNIT_SYSTEM).title(title.trim()).build());
		for (i = 0; i < Aspects.ALL.length; i++) {
			actions.add(new GuidedAction.Builder(getActivity()).id(i + 1).title(RsLocale.get(Aspects.TITLES[i])).build());
		}
		// Descriptions are filled in before super takes the list.
		updateDescriptions(actions);
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// a picking step may have changed the units
		updateDescriptions(getActions());
	}

	private void updateDescriptions(List<GuidedAction> actions) {
		UnitSystem system = UnitManager.geti().getUnitSystem();
		actions.get(0).setDescription(RsLocale.get(system.getName()));
		for (int i = 0; i < Aspects.ALL.length; i++) {
			String aspect = Aspects.ALL[i];
			String description;
			// pressureLevel has no unit; its description tells whether pressure is given at sea
			// level or at location level.
			if (RsUtil.equal(aspect, "pressureLevel")) {
				description = UnitSystem.PRESSURE_LEVEL_SEA.equals(system.getPressureLevel()) ? RsLocale.get("Sea level") : RsLocale.get("Location level");
			} else {
				// Every other aspect shows the short postfix of the system's unit for that aspect.
				description = Units.getPostfix(system.getUnit(aspect));
			}
			actions.get(i + 1).setDescription(description);
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int) action.getId();
		if (id == ID_UNIT_SYSTEM) {
			GuidedStepFragment.add(getFragmentManager(), new TvUnitSystemFragment());
		} else {
			TvUnitFragment fragment = new TvUnitFragment();
			Bundle args = new Bundle();
			// Id 3, for example, opens the step for Aspects.ALL[2].
			args.putString(TvUnitFragment.EXTRA_ASPECT_ID, Aspects.ALL[id - 1]);
			fragment.setArguments(args);
			GuidedStepFragment.add(getFragmentManager(), fragment);
		}
		super.onGuidedActionClicked(action);
	}
}
