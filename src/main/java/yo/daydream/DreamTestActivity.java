/*
 * Runs App full screen in an ordinary activity instead of a dream service. onCreate builds App,
 * subscribes to its launch-wait-screen and after-start events, and preloads it into main_content.
 * The activity's start, stop, pause and resume are forwarded to App. Destroy disposes App and
 * nulls it. After that, myIsDestroyRequested makes later pause and resume callbacks do nothing,
 * and afterAppStart returns at once.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.R;

public class DreamTestActivity extends AppCompatActivity {
    private App myApp;
    private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
        @Override public void onEvent(Event e) {
            afterLaunchWaitScreenShown();
        }
    };
    private EventListener onAfterAppStart = new EventListener() {
        @Override public void onEvent(Event e) {
            afterAppStart();
        }
    };

    private boolean myIsDestroyRequested = false;
    /**
     * Starts true so that the first onResume passes its guard; the guard then skips a repeated
     * onResume that has no pause in between.
     */
    private boolean myIsPaused = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The action bar feature is requested and then hidden at once, and together with
        // FLAG_FULLSCREEN this leaves the whole window to the app.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_main);
        myApp = new App(this);
        myApp.onCreate();

        RelativeLayout viewGroup = (RelativeLayout)findViewById(R.id.main_content);

        // Both listeners are registered before preload, so they are in place from the start of
        // loading.
        myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
        myApp.onAfterStart.add(onAfterAppStart);
        // preload adds the GL view to viewGroup and loads what the start needs
        myApp.preload(viewGroup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        myApp.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        myApp.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before dispose so that pause and resume callbacks arriving afterwards return early
        // instead of using the nulled myApp.
        myIsDestroyRequested = true;
        myApp.dispose();
        myApp = null;
    }

    private void afterLaunchWaitScreenShown() {
        // Once the app reports its launch wait screen, the splash view from the layout is removed
        // from view.
        findViewById(R.id.splash_view).setVisibility(View.GONE);
    }

    public void afterAppStart() {
        if (myIsDestroyRequested) return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myIsDestroyRequested) return;

        myIsPaused = true;

        myApp.onPause();

        if (!myApp.isPreloading()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myIsDestroyRequested) return;
        // Prevents App.onResume from running twice when resume is delivered again without a pause.
        if (!myIsPaused) return;
        myIsPaused = false;

        myApp.onResume();

        if (!myApp.isPreloading()) {
        }
    }

    public boolean isPaused() {
        return myIsPaused;
    }
}
