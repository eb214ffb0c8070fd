/*
 * Base activity that lazily installs the layout's toolbar as the support action bar. It also
 * offers a static helper for Up navigation that tries the manifest parent first, then an explicit
 * fallback class, then Back.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

public class YoAppCompatActivity extends AppCompatActivity {
    private Toolbar myActionBarToolbar;

    protected Toolbar getActionBarToolbar() {
        // The lookup repeats until a toolbar is found and is cached after that. Layouts without
        // R.id.toolbar_actionbar get null on every call.
        if (myActionBarToolbar == null) {
            myActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (myActionBarToolbar != null) {
                setSupportActionBar(myActionBarToolbar);
            }
        }
        return myActionBarToolbar;
    }

    // Navigates up to the parent activity, recreating the task when needed;
    // falls back to Back when no parent activity is known.
    public static void navigateUpOrBack(Activity fromActivity, Class<? extends Activity> upActivityClass) {
        Intent intent = NavUtils.getParentActivityIntent(fromActivity);
        if (intent == null && upActivityClass != null) {
            try {
                // The return value is unused. When the component is unknown the call throws
                // NameNotFoundException, intent stays null and navigation falls back to Back.
                NavUtils.getParentActivityName(fromActivity, new ComponentName(fromActivity, upActivityClass));
                intent = new Intent(fromActivity, upActivityClass);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (intent == null) {
            fromActivity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(fromActivity, intent)) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(fromActivity);
            stackBuilder.addNextIntentWithParentStack(intent);
            stackBuilder.startActivities();
        } else {
            NavUtils.navigateUpTo(fromActivity, intent);
        }
    }


}
