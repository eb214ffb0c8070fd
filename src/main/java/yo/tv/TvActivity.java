/*
 * Hosts the TV layout and passes new intents and back presses to the root TV fragment. The default
 * back action runs only when the fragment does not handle the press.
 */
package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.DeviceProfile;

import yo.app.R;

public class TvActivity extends Activity {

    public TvActivity() {
        // The flag is set in the constructor, so it is already true during onCreate.
        super();
        DeviceProfile.isTv = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((TvRootFragment) getFragmentManager().findFragmentById(
                R.id.tv_root_fragment)).handleNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        boolean processed = ((TvRootFragment) getFragmentManager().findFragmentById(
                R.id.tv_root_fragment)).handleBackPress();
        if (!processed) {
            super.onBackPressed();
        }
    }

}
