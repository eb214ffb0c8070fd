/*
 * Volume picker offering eleven checkable choices from 0% to 100% in steps of 10, all in one check
 * set. A click stores the chosen step as a volume between 0 and 1 in OptionsSound.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.OptionsSound;

@SuppressLint("NewApi")
public class TvSoundFragment extends GuidedStepFragment {

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.get("Sound");
		String breadcrumb = null;
		String description = null;
		return new GuidanceStylist.Guidance(title, description, breadcrumb,
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		float volume = OptionsSound.getVolume() * 100;
		for(int i = 0; i < 11; i++) {
			float v = i * 10;
			String label = (int)Math.floor(v) + "%";
			GuidedAction action = new GuidedAction.Builder()
				.id(i)
				.title(label)
				.checkSetId(1)
				.build();
			// Choices within 10 points of the current volume are checked. For example, volume 0.35
			// gives 35, so both 30% (delta 5) and 40% (delta 5) pass.
			float delta = Math.abs(volume - v);
			if (delta < 10) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int v = (int)(action.getId());
		// Maps the action id back to a fraction: id 7 gives 0.7.
		float volume = v / 10f;
		OptionsSound.setVolume(volume);
		super.onGuidedActionClicked(action);
	}

}
