/*
 * Shows a hint asking the user to tap the temperature indicator to open the inspector. start()
 * gives up when the screen has no indicator. Otherwise it subscribes to moment changes and to
 * touches on the inspector folder, starts a 16 ms timer that pulses the folder's alpha, and calls
 * show(), which adds a finger sprite to the stage and a caption to the screen. Changes to the
 * moment, HUD visibility, indicator expandability or the wait screen rerun updateVisible(), while
 * resizes and screen layouts rerun layout(). A touch release on the folder records the tutorial as
 * complete in the general options and finish() detaches everything.
 */
package yo.app.activity.guide;

import rs.lib.D;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Stage;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.screen.AppScreen;
import yo.host.model.options.OptionsGeneral;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.screen.wait.WaitScreen;

public class TutorialInspectorTouchController {
    private App myApp;
    private DisplayObjectContainer myFingerImage;
    private float mySpriteScale;
    private RsButton myDescriptionLabel;
    private TemperatureIndicator myIndicator;
    private InspectorFolder myInspectorFolder;
    private Timer myTimer;

    private EventListener onMomentChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateVisible();
        }
    };

    private EventListener onScreenAfterLayout= new EventListener() {
        @Override
        public void onEvent(Event event) {
            layout();
        }
    };

    private EventListener onResize =  new EventListener() {
        @Override
        public void onEvent(Event event) {
            layout();
        }
    };

    private EventListener onIndicatorExpandableChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateVisible();
        }
    };

    private EventListener onHudVisibleChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateVisible();
        }
    };

    private EventListener onInspectorFolderMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            // Only the release of a touch counts, so pressing and holding does not end the
            // tutorial.
            if(e.isUp()) {
                onInspectorFolderTouch();
            }
        }
    };

    private EventListener onStageResize = new EventListener() {
        @Override
        public void onEvent(Event event) {
            layout();
        }
    };


    private EventListener onWaitScreenVisibleChange =  new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateVisible();
        }
    };

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Same one-second pulse as the swipe tutorial: alpha 1.0 at the start of each second,
            // 0.2 at its middle.
            long t = System.currentTimeMillis();
            float a = (float) (t % 1000)/1000f;
            a = 0.2f + 0.8f * Math.abs(a-0.5f) * 2;
            myInspectorFolder.setAlpha(a);
        }
    };


    public TutorialInspectorTouchController(App app) {
        myApp = app;
    }

    public void dispose() {
        finish();
    }

    public void start() {
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        myIndicator = screen.getInspectorFolderController().getTemperatureIndicator();
        // Returning before the timer is created leaves myTimer null, so a later dispose() passes
        // straight through finish().
        if (myIndicator == null) return;

        Moment moment = myApp.getModel().getMomentModel().moment;
        moment.onChange.add(onMomentChange);

        myInspectorFolder = screen.getInspectorFolderController().getView();
        myInspectorFolder.onMotion.add(onInspectorFolderMotion);

        myTimer = new Timer(16);
        myTimer.onTick.add(tick);
        myTimer.start();

        show();
    }

    private void show() {
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        Stage stage = view.getStage();
        UiManager uiManager = stage.getUiManager();
        float dpiScale = uiManager.dpiScale;
        mySpriteScale = Finger.getDefaultScale();

        if (myIndicator == null ) {
            D.severe("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }

        myFingerImage = myApp.tutorialAtlasTask.getAtlas().createImage("finger");
        myFingerImage.setPivotX(72);
        myFingerImage.setPivotY(0);
        myFingerImage.setScaleX(mySpriteScale * dpiScale);
        myFingerImage.setScaleY(mySpriteScale * dpiScale);
        // Unlike the caption, which goes to the screen, the finger is added to the stage, and
        // finish() removes it from the stage directly.
        stage.addChild(myFingerImage);

        RsButton descriptionLabel = new RsButton();
        descriptionLabel.setAlphaSchemeId("alpha");
        descriptionLabel.setColorSchemeId("color");
        descriptionLabel.setEnabled(false);
        descriptionLabel.fontStyle = uiManager.theme.getMediumFontStyle();
        descriptionLabel.setHudReadConflict(screen.getHudReadConflict());
        myDescriptionLabel = descriptionLabel;

        screen.addChild(descriptionLabel);

        String text = RsLocale.get("Tap the temperature to reveal weather information");
        descriptionLabel.setText(text);

        // These subscriptions are made in show(), and each one is removed in finish().
        stage.onResize.add(onStageResize);

        layout();

        screen.getOnAfterLayout().add(onScreenAfterLayout);
        screen.getHud().onVisibleChange.add(onHudVisibleChange);
        myIndicator.onResize.add(onResize);
        myIndicator.onExpandableChange.add(onIndicatorExpandableChange);
        view.waitScreen.onVisibleChange.add(onWaitScreenVisibleChange);

        updateVisible();

    }

    private void updateVisible(){
        if(myFingerImage == null) return;
        Moment moment = myApp.getModel().getMomentModel().moment;
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        WaitScreen waitScreen = view.waitScreen;
        InspectorFolder folder = screen.getInspectorFolderController().getView();
        // The hint shows only while the indicator can expand, the folder is closed, the HUD is
        // visible and attached, the moment is live and no wait screen covers the view.
        boolean visible = myIndicator.isExpandable() && !folder.isOpen() && screen.getHud().isVisible() && moment.isLive() && screen.getHud().parent != null && !waitScreen.isVisible();

        // Work is done only when visibility actually flips; becoming visible also runs layout(),
        // which skips hidden sprites.
        if(myFingerImage.isVisible()!=visible){
            myFingerImage.setVisible(visible);
            myDescriptionLabel.setVisible(visible);
            layout();
            myTimer.setPlay(visible);
            // The timer is paused while hidden, so the folder's alpha is put back to fully opaque.
            if(!visible){
                myInspectorFolder.setAlpha(1);
            }
        }
    }

    private void onInspectorFolderTouch() {
        done();
    }

    private void done(){
        // Records completion in the general options before tearing down the hint.
        OptionsGeneral.setTutorialInspectorComplete(true);
        finish();
    }

    private void finish() {
        // As in start(), a null timer marks a controller that never started or has already
        // finished, so repeated calls do nothing.
        if (myTimer != null) {
            myTimer.stop();
            myTimer.onTick.remove(tick);
            myInspectorFolder.setAlpha(1);

            Moment moment = myApp.getModel().getMomentModel().moment;
            myInspectorFolder.onMotion.remove(onInspectorFolderMotion);
            moment.onChange.remove(onMomentChange);

            AppView view = myApp.getView();
            AppScreen screen = view.screen;
            Stage stage = view.getStage();
            screen.getOnAfterLayout().remove(onScreenAfterLayout);
            screen.getHud().onVisibleChange.remove(onHudVisibleChange);

            myIndicator.onResize.remove(onResize);
            myIndicator.onExpandableChange.remove(onIndicatorExpandableChange);

            stage.onResize.remove(onStageResize);
            view.waitScreen.onVisibleChange.remove(onWaitScreenVisibleChange);

            if (myFingerImage != null) {
                stage.removeChild(myFingerImage);
                myFingerImage = null;
            }
            if (myDescriptionLabel != null) {
                myDescriptionLabel.parent.removeChild(myDescriptionLabel);
                myDescriptionLabel = null;
            }
        }
    }

    private void layout() {
        // Skips positioning while the finger is hidden or the indicator is detached, since the
        // coordinate conversion walks the indicator's parent.
        boolean visible = myFingerImage.isVisible() && myIndicator.parent != null;
        if(!visible) return;
        AppView view = myApp.getView();
        Stage stage = view.getStage();
        AppScreen screen = view.screen;
        UiManager uiManager = stage.getUiManager();
        float dpiScale = uiManager.dpiScale;

        myIndicator.validate();
        // Anchors the finger 4 dp below the bottom centre of the indicator, in stage coordinates
        // after the two conversions.
        Point sample = new Point(myIndicator.getX() + myIndicator.getWidth() / 2, myIndicator.getY() + myIndicator.getHeight() + 4 * dpiScale);
        DisplayUtil.localToGlobal(myIndicator.parent, sample, sample);
        DisplayUtil.globalToLocal(myFingerImage.parent, sample, sample);
        myFingerImage.setX(sample.x);
        myFingerImage.setY(sample.y);

        RsButton label = myDescriptionLabel;
        label.apply();
        label.getLabel().setMaxWidth(Math.min(stage.getWidth() - 20 * dpiScale, 600 * dpiScale));
        label.invalidate();
        label.apply();
        float x = stage.getWidth() / 2 - label.getWidth() / 2;

        RsControl hud = screen.getHud();

        // The caption sits 150 dp below the HUD's height; e.g. HUD height 120 at dpiScale 2 gives
        // (int)(120 + 100) + 200 = 420.
        float y = (int)((int)(hud.getHeight() + 50 * dpiScale) + 100 * dpiScale);

        label.setX((int) x);
        label.setY((int) y);
    }
}
