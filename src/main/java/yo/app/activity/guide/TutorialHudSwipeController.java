/*
 * Runs an onboarding hint that teaches the user to collapse and reopen the top weather HUD.
 * start() picks the first step from the HUD's current expansion: expanded means swipe up,
 * collapsed means tap the temperature. It then places a finger sprite and a centred caption on the
 * screen and starts a 16 ms timer whose ticks either animate the finger upward while nudging the
 * HUD scroll, or pulse the inspector folder's alpha. Swipe-finish events from the HUD move between
 * the two steps, and finishing the step opposite the starting one calls done(), which reports
 * analytics and lets finish() detach every listener and remove the sprite and caption.
 */
package yo.app.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.DeviceProfile;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.InspectorFolderController;
import yo.app.view.screen.AppScreen;
import yo.app.view.screen.TopHud;
import yo.host.Host;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.timeBar.TimeBar;

public class TutorialHudSwipeController {
    private App myApp;
    private DisplayObjectContainer myFingerImage;
    private float mySpriteScale;
    private float myBaseX;
    private float myStartY;
    private float myEndY;
    private RsButton myDescriptionLabel;
    private Interpolator myInterpolator;
    private TemperatureIndicator myIndicator;
    private Inspector myInspector;
    private TimeBar myTimeBar;
    private InspectorFolder myInspectorFolder;
    /**
     * Tutorial steps kept in myState; IDLE is only the value held before start() assigns a real
     * step.
     */
    private static int IDLE = 0;
    private static int SWIPE_UP = 1;
    private static int TAP_TO_OPEN = 2;
    private int myState = IDLE;
    /**
     * Step chosen by start(); the tutorial ends only after a full round trip, e.g. starting
     * expanded the user must collapse (SWIPE_UP to TAP_TO_OPEN) and then expand again.
     */
    private int myStartState = IDLE;
    private boolean myIsFinished = false;
    private long myStartMs;
    private Timer myTimer;
    private TopHud myTopHud;

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myState == SWIPE_UP) {
                tickFinger();
            } else if (myState == TAP_TO_OPEN){
                long t = System.currentTimeMillis();
                // One-second cycle: at 0 ms alpha is 1.0, at 500 ms it falls to 0.2 (0.2 + 0.8 * 0
                // * 2), and it climbs back toward 1.0 at 999 ms.
                float a = (float) (t % 1000)/1000f;
                a = 0.2f + 0.8f * Math.abs(a-0.5f) * 2;
                myInspectorFolder.setAlpha(a);
            }
        }
    };
    private EventListener onSwipeStart = new EventListener() {
        @Override
        public void onEvent(Event event) {
            myInspectorFolder.skin.setPressed(false);
            // Hides the finger and pauses the timer for as long as the HUD is being dragged.
            updateFingerVisibility();
        }
    };
    private EventListener onSwipeFinish = new EventListener() {

        @Override
        public void onEvent(Event event) {
            updateFingerVisibility();
            if (myState == SWIPE_UP) {
                // The user collapsed the HUD, which completes the swipe step.
                if (!myTopHud.isExpanded()) {
                    if (myStartState == TAP_TO_OPEN) {
                        done();
                        // Returning skips layout(), which would read myTopHud and myFingerImage
                        // after finish() has set them to null.
                        return;
                    }
                    myState = TAP_TO_OPEN;
                    AppView view = myApp.getView();
                    UiManager uiManager = view.getStage().getUiManager();
                    float dpiScale = uiManager.dpiScale;
                    // tickFinger() may have left the sprite scaled up to 1.3, so the base scale is
                    // restored before the finger is parked under the indicator.
                    myFingerImage.setScaleX(mySpriteScale * dpiScale);
                    myFingerImage.setScaleY(mySpriteScale * dpiScale);
                    updateDescriptionText();
                }
            } else if (myState == TAP_TO_OPEN) {
                if (myTopHud.isExpanded()) {
                    if (myStartState == SWIPE_UP) {
                        done();
                        return;
                    }
                    myState = SWIPE_UP;
                    updateFingerVisibility();
                    // Positions the finger immediately rather than waiting for the next timer
                    // tick.
                    tickFinger();
                    updateDescriptionText();
                }
            }
            layout();
        }
    };
    private EventListener onInspectorFolderAction =new EventListener() {
        @Override
        public void onEvent(Event event) {
            // In a run that began with swiping, tapping the folder during the tap step drops the
            // caption; layout() then returns early at its null check.
            if (myState == TAP_TO_OPEN && myStartState == SWIPE_UP) {
                if (myDescriptionLabel != null) {
                    myDescriptionLabel.parent.removeChild(myDescriptionLabel);
                    myDescriptionLabel = null;
                }
            }
        }
    };
    private EventListener onScreenAfterLayout = new EventListener() {
        @Override
        public void onEvent(Event event) {
            layout();
        }

    };

    public TutorialHudSwipeController(App app) {
        myApp = app;
        myInterpolator = new AccelerateInterpolator();
    }

    public void dispose() {
        finish();
    }

    public void start() {
        // Reports the tutorial start to the analytics tracker; done() sends the matching
        // completion event.
        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("hudSwipe.start").build()
        );
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        UiManager uiManager = view.getStage().getUiManager();
        float dpiScale = uiManager.dpiScale;
        myTopHud = screen.getTopHud();
        myTopHud.onSwipeStart.add(onSwipeStart);
        myTopHud.onSwipeFinish.add(onSwipeFinish);
        InspectorFolderController inspectorFolderController = screen.getInspectorFolderController();
        myIndicator = inspectorFolderController.getTemperatureIndicator();
        myInspector = inspectorFolderController.getInspector();
        myInspectorFolder = inspectorFolderController.getView();
        myInspectorFolder.onAction.add(onInspectorFolderAction);
        myTimeBar = screen.getTimeBarController().getView();
        mySpriteScale = Finger.getDefaultScale();
        myFingerImage = myApp.tutorialAtlasTask.getAtlas().createImage("finger");
        myFingerImage.setPivotX(72);
        myFingerImage.setPivotY(0);
        myFingerImage.setScaleX(mySpriteScale * dpiScale);
        myFingerImage.setScaleY(mySpriteScale * dpiScale);
        // The finger lives in the screen, so layout() converts every target point into the
        // screen's coordinates.
        screen.addChild(myFingerImage);

        RsButton descriptionLabel = new RsButton();
        descriptionLabel.setAlphaSchemeId("alpha");
        descriptionLabel.setColorSchemeId("color");
        descriptionLabel.setEnabled(false);
        descriptionLabel.fontStyle = uiManager.theme.getMediumFontStyle();
        descriptionLabel.setHudReadConflict(screen.getHudReadConflict());
        myDescriptionLabel = descriptionLabel;
        screen.addChild(descriptionLabel);

        screen.getOnAfterLayout().add(onScreenAfterLayout);

        myState=SWIPE_UP;
        // A collapsed HUD cannot be swiped up, so the tutorial starts with the tap step instead.
        if(!myTopHud.isExpanded()){
            myState = TAP_TO_OPEN;
        }
        myStartState = myState;

        updateDescriptionText();

        updateFingerVisibility();
        layout();

        myStartMs = System.currentTimeMillis();

        // Roughly 60 ticks per second drive either the finger animation or the folder pulse,
        // depending on myState.
        myTimer = new Timer(16);
        myTimer.onTick.add(tick);
        myTimer.start();
    }

    private void updateDescriptionText() {
        String text;
        if(myState==SWIPE_UP) {
            text = RsLocale.get("To hide weather information, drag it upwards");
        } else {
            text = RsLocale.get("Tap the temperature to reveal weather information");
        }
        myDescriptionLabel.setText(text);
    }

    private void finish() {
        myIsFinished = true;
        // The timer doubles as a started flag: a second finish() call, or one made before start(),
        // does nothing.
        if (myTimer != null) {
            myTimer.stop();
            myTimer.onTick.remove(tick);
            myTimer = null;
            myTopHud.onSwipeStart.remove(onSwipeStart);
            myTopHud.onSwipeFinish.remove(onSwipeFinish);
            myTopHud = null;
            // Undoes any partial alpha left by the pulse in the tick listener.
            myInspectorFolder.setAlpha(1);
            myInspectorFolder.onAction.remove(onInspectorFolderAction);
            AppView view = myApp.getView();
            AppScreen screen = view.screen;
            screen.getOnAfterLayout().remove(onScreenAfterLayout);
            if (myFingerImage != null) {
                myFingerImage.parent.removeChild(myFingerImage);
                myFingerImage = null;
            }
            if (myDescriptionLabel != null) {
                myDescriptionLabel.parent.removeChild(myDescriptionLabel);
                myDescriptionLabel = null;
            }
        }
    }

    private void updateFingerVisibility(){
        if(myFingerImage == null) return;
        boolean visible = !myTopHud.isSwiping();
        if(myFingerImage.isVisible()!=visible){
            // Restarting the clock makes the finger animation begin again from its first phase
            // once it reappears.
            myStartMs = System.currentTimeMillis();
            myFingerImage.setVisible(visible);
            myTimer.setPlay(visible);
            // Hiding mid-pulse would leave the folder semi-transparent, so its alpha is reset to
            // 1.
            if(myState == TAP_TO_OPEN && !visible){
                myInspectorFolder.setAlpha(1);
            }
        }
    }

    private void done() {
        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("hudSwipe.done").build()
        );
        finish();
    }

    private void layout() {
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        Stage stage = view.getStage();
        UiManager uiManager = stage.getUiManager();
        float dpiScale = uiManager.dpiScale;
        boolean isPortrait = stage.getWidth() < stage.getHeight();

        if (myState == SWIPE_UP) {
            Point sample = new Point();
            // The finger is aimed at the centre of the inspector if it is open, else the time bar
            // if visible, else the temperature indicator.
            if (myInspectorFolder.isOpen()) {
                sample.x = myInspector.getX() + myInspector.getWidth() / 2;
                sample.y = myInspector.getY() + myInspector.getHeight() / 2;
                DisplayUtil.localToGlobal(myInspector.parent, sample, sample);
            } else if (myTimeBar.isVisible()) {
                sample.x = myTimeBar.getX() + myTimeBar.getWidth() / 2;
                sample.y = myTimeBar.getY() + myTimeBar.getHeight() / 2;
                DisplayUtil.localToGlobal(myTimeBar.parent, sample, sample);
            } else {
                sample.x = myIndicator.getX() + myIndicator.getWidth() / 2;
                sample.y = myIndicator.getY() + myIndicator.getHeight() / 2;
                DisplayUtil.localToGlobal(myIndicator.parent, sample, sample);
            }
            DisplayUtil.globalToLocal(myFingerImage.parent, sample, sample);
            // A new x position restarts the animation so the finger does not jump horizontally
            // mid-stroke.
            if (myBaseX != sample.x) {
                myBaseX = sample.x;
                myStartMs = System.currentTimeMillis();
            }
            myStartY = sample.y;
            // The stroke ends two finger heights above the top edge, so the finger leaves the
            // screen.
            myEndY = -DisplayUtil.hackGetHeight(myFingerImage) * 2;
            tickFinger();
        } else if (myState == TAP_TO_OPEN){
            myIndicator.validate();
            // Anchors the finger 4 dp below the bottom centre of the indicator.
            Point sample = new Point(myIndicator.getX() + myIndicator.getWidth() / 2, myIndicator.getY() + myIndicator.getHeight() + 4 * dpiScale);
            DisplayUtil.localToGlobal(myIndicator.parent, sample, sample);
            DisplayUtil.globalToLocal(myFingerImage.parent, sample, sample);
            myFingerImage.setX(sample.x);
            myFingerImage.setY(sample.y);
        }

        RsButton label = myDescriptionLabel;
        if (label == null) {
            return;
        }
        // Applying, setting the wrap width, invalidating and applying again makes getWidth()
        // reflect the wrapped text; e.g. a 1080 px stage at dpiScale 3 caps the width at min(1020,
        // 1800) = 1020.
        label.apply();
        label.getLabel().setMaxWidth(Math.min(stage.getWidth() - 20 * dpiScale, 600 * dpiScale));
        label.invalidate();
        label.apply();
        float x = stage.getWidth() / 2 - label.getWidth() / 2;

        RsControl hud = screen.getHud();
        float hudScrollX = myTopHud.getSwipeController().getScrollX();

        // Adding the HUD's scroll offset makes the caption follow the HUD as tickFinger() nudges
        // it.
        float y = (int)(hud.getHeight() + hudScrollX);

        // On a landscape tablet the caption is placed below the time bar instead of below the HUD.
        if (DeviceProfile.isTablet && !isPortrait) {
            TimeBar timeBar = screen.getTimeBarController().getView();
            y = (int)(timeBar.getY() + timeBar.getHeight() + 50 * dpiScale);
        }

        if(myState == SWIPE_UP){
            y += 50 * dpiScale;
        } else {
            y += 100 * dpiScale;
        }

        label.setX((int) x);
        label.setY((int) y);


    }

    private void tickFinger() {
        AppView view = myApp.getView();
        UiManager uiManager = view.getStage().getUiManager();
        float dpiScale = uiManager.dpiScale;

        long t = System.currentTimeMillis();
        long delta = t - myStartMs;
        if (myFingerImage.isVisible()) {
            float period = 2000;
            // f is the position within a 2000 ms cycle: 0 to 0.2 holds the finger enlarged, 0.2 to
            // 0.4 shrinks it as a press, and 0.4 to 1 slides it upward.
            float f = (float) delta % period;
            f = Math.abs(f / period);
            float x = myBaseX;
            float y;
            float scale;
            if (f < 0.2) {
                scale = 1.3f;
                y = myStartY;
            } else if (f < 0.4) {
                // At f = 0.3 the scale is 1.3 - 0.3 * 0.5 = 1.15, reaching 1.0 at f = 0.4.
                scale = 1.3f - 0.3f * (f - 0.2f) / 0.2f;
                y = myStartY;
            } else {
                scale = 1;
                // The accelerating curve makes the finger start slowly and speed up toward myEndY.
                float interpolation = myInterpolator.getInterpolation((f - 0.4f) / 0.6f);
                y = myStartY + interpolation * (myEndY - myStartY);
            }
            myFingerImage.setX(x);
            myFingerImage.setY(y);
            myFingerImage.setScaleX(scale * mySpriteScale * dpiScale);
            myFingerImage.setScaleY(scale * mySpriteScale * dpiScale);

            // The HUD scroll follows a dip: t2 = 1 outside the slide gives 0, f = 0.7 gives t2 =
            // 0.5 and scrollX = -75, and f = 0.55 gives t2 = 0.25 and scrollX = -37.5.
            float t2 = f > 0.4 && f < 1 ? (f - 0.4f) / 0.6f : 1;
            float hudSwipeParam = t2;
            float scrollX = (Math.abs(hudSwipeParam - 0.5f) - 0.5f) * 150f;
            myTopHud.getSwipeController().setScrollX(scrollX);
        }
    }
}
