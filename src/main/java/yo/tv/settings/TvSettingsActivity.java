/*
 * Hosts the TV settings screen, adding TvSettingsFragment as the root guided step only on first
 * creation so a restored fragment is kept.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;

@TargetApi(11)
public class TvSettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			GuidedStepFragment.addAsRoot(this, new TvSettingsFragment(), android.R.id.content);
		}
	}
}
