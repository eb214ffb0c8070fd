/*
 * Throws an Error named ACTION_TEST_CRASH when a broadcast's action matches that constant,
 * ignoring case; broadcasts with any other action, or none, do nothing.
 */
package yo.app.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DebugReceiver extends BroadcastReceiver {
    public static final String ACTION_TEST_CRASH = "ACTION_TEST_CRASH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TEST_CRASH.equalsIgnoreCase(intent.getAction())) {
            throw new Error(ACTION_TEST_CRASH);
        }
    }
}
