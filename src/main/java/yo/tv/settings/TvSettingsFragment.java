/*
 * Root TV settings step offering Units and Sound actions, each showing its current value as the
 * description. A click pushes a sub-step on top through the fragment manager. onStart rewrites the
 * descriptions so values changed in a sub-step show on return. A click with ID_LOCATIONS only
 * logs.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

import rs.lib.D;
import rs.lib.R;
import rs.lib.locale.RsLocale;

import yo.app.AppUtil;
import yo.host.Host;
import yo.host.model.options.OptionsSound;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

@SuppressLint("NewApi")
public class TvSettingsFragment extends GuidedStepFragment {
	private static final int ID_UNITS = 1;
	private static final int ID_SOUND = 2;
	private static final int ID_LOCATIONS = 3;
	private GuidedAction myUnitsAction;
	private GuidedAction mySoundAction;
	private GuidedAction myLocationsAction;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.get("Options");
		// When the lookup hands back the key itself, "Settings" is shown instead.
		if (title.equals("Options")) title = "Settings";
		String breadcrumb = getString(R.string.app_name);
		String description = null;
		return new GuidanceStylist.Guidance(title, description, breadcrumb,
			ContextCompat.getDrawable(getActivity(), yo.app.R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String summary = getUnitsDescription();
		myUnitsAction = new GuidedAction.Builder(getActivity())
			.id(ID_UNITS)
			.title(RsLocale.get("Units"))
		.description(summary)
		.build();
		actions.add(myUnitsAction);

		summary = getSoundDescription();
		mySoundAction = new GuidedAction.Builder(getActivity())
			.id(ID_SOUND)
			.title(RsLocale.get("Sound"))
		.description(summary)
		.build();
		actions.add(mySoundAction);
		
		super.onCreateActions(actions, savedInstanceState);
	}
	
	
	private String getUnitsDescription() {
		String summary;
		summary = AppUtil.formatUnitSystemSummary();
		return summary;
	}

	private String getSoundDescription() {
		String summary;
		// The volume fraction is scaled to a truncated whole percent: 0.755 gives 75, shown as
		// "75%".
		int v = (int)(OptionsSound.getVolume() * 100);
		summary = v + "%";
		return summary;	
	}
	
	private String getLocationsDescription() {
		String summary;
		String id = Host.geti().getModel().getLocationManager().getSafeHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		summary = RsLocale.get("Home") + ": " + info.getName();
		
		return summary;
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids are the ID_ constants given to the builders; getId returns a long, hence the
		// cast.
		switch((int)action.getId()) {
		case ID_UNITS:
			onUnits();
			break;
		case ID_SOUND:
			onSound();
			break;
		case ID_LOCATIONS:
			onLocations();
			break;
		default:
			break;
	}
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs again when a sub-step is popped, refreshing the summaries; only the sound action is
		// null-checked.
		myUnitsAction.setDescription(getUnitsDescription());
		if (mySoundAction != null) mySoundAction.setDescription(getSoundDescription());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void onUnits() {
		// Sub-steps are added over this one, so Back comes back here and triggers onStart.
		GuidedStepFragment.add(getFragmentManager(), new TvUnitsFragment());
	}

	private void onSound() {
		GuidedStepFragment.add(getFragmentManager(), new TvSoundFragment());
	}

	private void onLocations() {
		D.p("onLocations()");
	}
}
