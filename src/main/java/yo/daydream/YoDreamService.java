/*
 * Hosts App as an Android daydream. When attached to the window, it applies the interactive,
 * fullscreen and brightness settings from OptionsDream, sends an analytics screen view, and builds
 * AppInDaydream with role 2. It then sets the stored sound volume, subscribes to app events and
 * preloads into main_content. Dreaming start and stop are forwarded to App's onStart and onStop.
 * After the app starts, work on the GL thread installs a stage-detach callback that ends the
 * dream, and on non-TV devices it hooks the location button to open AppActivity. Detaching
 * disposes the app, and myIsDestroyRequested then stops the remaining callbacks.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.service.dreams.DreamService;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.Host;

@SuppressLint("NewApi")
public class YoDreamService extends android.service.dreams.DreamService {
    private AppInDaydream myApp;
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
    private EventListener onLocationButtonAction = new EventListener() {
        @Override public void onEvent(Event e) {
            // The launch is queued on the main thread controller twice, so it runs in a later
            // main-thread pass, not inside the current event.
            RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                @Override public void run() {
                    RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                        @Override public void run() {
							Intent launchIntent = new Intent();
							// NEW_TASK is needed because the activity is started from a Service
							// context rather than an Activity.
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.setClass(YoDreamService.this, AppActivity.class);
                            startActivity(launchIntent);
                            // The dream ends after handing off to the full app activity.
                            finish();
                        }
                    });
                }
            });
        }
    };

    private EventListener onAdTapped = new EventListener() {
        @Override public void onEvent(Event e) {
            // Tapping an ad ends the dream.
            finish();
        }
    };

    private boolean myIsDestroyRequested = false;
    /**
     * Becomes true only in glAfterAppStart; detach uses it, with the same TV check, to remove the
     * location listener only when it was added.
     */
    private boolean myIsStartedInGlThread = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Interactive so that touches reach the app, such as the location button and ads, instead
        // of ending the dream.
        setInteractive(true);
        setFullscreen(OptionsDream.isFullscreen());
        // Night mode dims the screen: isNightMode true gives setScreenBright(false).
        setScreenBright(!OptionsDream.isNightMode());

        Tracker tracker = Host.geti().getTracker();
        String trackerName = DeviceProfile.isTv ? "TvDaydream" : "Daydream";
        tracker.setScreenName(trackerName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Must come before creating AppInDaydream, because its banner lookups and the main_content
        // lookup below find views in this layout.
        setContentView(R.layout.daydream);

        myApp = new AppInDaydream(this);
        myApp.setRole(2);
        myApp.onCreate();

        float sv = OptionsDream.getSoundVolume();
        myApp.getSoundManager().setVolume(sv);

        // All three listeners are registered before preload, so they are in place from the start
        // of loading.
        myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
        myApp.onAfterStart.add(onAfterAppStart);
        myApp.onAdTapped.add(onAdTapped);

        RelativeLayout viewGroup = (RelativeLayout)findViewById(R.id.main_content);
        myApp.preload(viewGroup);
    }

    @Override
    public void onDetachedFromWindow() {
        // Set first so that the queued GL runnable from afterAppStart and any later dreaming
        // callbacks do nothing once myApp is disposed and nulled.
        myIsDestroyRequested = true;
        if (myIsStartedInGlThread && !DeviceProfile.isTv) {
            // Mirrors the registration in glAfterAppStart under the same condition.
            myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.remove(onLocationButtonAction);
        }

        myApp.dispose();
        myApp = null;

        super.onDetachedFromWindow();
    }

    private void afterLaunchWaitScreenShown() {

    }

    public void afterAppStart() {
        if (myIsDestroyRequested) return;
        // The work moves to the GL thread, and the flag is checked again there because the dream
        // may detach between queueing and running.
        myApp.glThreadController.queueEvent(new Runnable() {
            @Override public void run() {
                if (myIsDestroyRequested) return;
                glAfterAppStart();
            }
        });
    }

    private void glAfterAppStart() {
        // When the app's single stage detaches, finish() is posted to the main thread controller
        // instead of being called directly in the callback.
        myApp.getController().onSingleStageDetach = new Runnable() {
            @Override public void run() {
                RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };

        myIsStartedInGlThread = true;

        if (!DeviceProfile.isTv) {
            myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.add(onLocationButtonAction);
        }
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        D.p("onDreamingStarted()");
        // Skips the forward once detach has disposed the app.
        if (myIsDestroyRequested) return;
        myApp.onStart();
    }

    @Override
    public void onDreamingStopped() {
        D.p("onDreamingStopped()");
        if (myIsDestroyRequested) return;
        myApp.onStop();
        // The app stops before the superclass handles the dream stopping.
        super.onDreamingStopped();
    }
}
