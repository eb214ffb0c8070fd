/*
 * Owns the app's view-side helper controllers and ties the screen to the rendering stage. The ad
 * controllers are made by their start methods and the UI scheme controller and resize listener by
 * afterPreload. Tutorial controllers are made lazily on first request and the wait screen
 * controller comes through its setter; dispose releases what exists. afterPreload needs the app
 * view, its stage and its screen to be ready; after it, each stage resize re-sizes the screen. The
 * sleep methods must run on the GL thread.
 */
package yo.app.view;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;

import yo.app.App;
import yo.app.activity.guide.TutorialHudSwipeController;
import yo.app.activity.guide.TutorialInspectorTouchController;
import yo.app.activity.guide.TutorialTimeSwipeController;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.screen.AppScreen;
import yo.host.view.WaitScreenController;

public class AppController {
    private BannerController myBannerController;
    private InterstitialController myInterstitialController;
    private boolean myIsDisposing;
    private Stage myStage;
    private TutorialHudSwipeController myTutorialHudSwipeController;
    private TutorialInspectorTouchController myTutorialInspectorController;
    private TutorialTimeSwipeController myTutorialTimeSwipeController;
    private UiSchemeController myUiSchemeController;
    private WaitScreenController myWaitScreenController;
    private App myApp;
    /**
     * Added to the stage by afterPreload and removed in dispose, so the screen follows every stage
     * size change in between.
     */
    private EventListener onStageResize = new EventListener() {
        public void onEvent(Event event) {
            AppController.this.layout();
        }
    };
    /**
     * An empty public, non-final Runnable; it does nothing unless a caller assigns another.
     */
    public Runnable onSingleStageDetach = new Runnable() {
        public void run() {
        }
    };

    public AppController(App app) {
        this.myApp = app;
    }

    public void dispose() {
        this.myIsDisposing = true;
        if (this.myUiSchemeController != null)
            this.myUiSchemeController.dispose();
        if (this.myBannerController != null) {
            this.myBannerController.dispose();
            this.myBannerController = null;
        }
        if (this.myInterstitialController != null) {
            this.myInterstitialController.dispose();
            this.myInterstitialController = null;
        }
        // The resize listener, tutorial controllers and wait screen controller are released only
        // when afterPreload has set myStage.
        if (this.myStage != null) {
            this.myStage.onResize.remove(this.onStageResize);
            if (this.myTutorialInspectorController != null) {
                this.myTutorialInspectorController.dispose();
                this.myTutorialInspectorController = null;
            }
            if (this.myTutorialHudSwipeController != null) {
                this.myTutorialHudSwipeController.dispose();
                this.myTutorialHudSwipeController = null;
            }
            if (this.myTutorialTimeSwipeController != null) {
                this.myTutorialTimeSwipeController.dispose();
                this.myTutorialTimeSwipeController = null;
            }
            if (this.myWaitScreenController != null) {
                this.myWaitScreenController.dispose();
                this.myWaitScreenController = null;
            }
        }
    }

    /**
     * Each call makes and starts a new controller and replaces the field; startBannerController
     * below works the same way.
     */
    public void startInterstitialController() {
        this.myInterstitialController = new InterstitialController(this.myApp);
        this.myInterstitialController.start();
    }

    public void startBannerController() {
        this.myBannerController = new BannerController(this.myApp);
        this.myBannerController.start();
    }

    public void afterPreload() {
        AppView v = this.myApp.getView();
        this.myStage = v.getStage();

        AppScreen guiScreen = v.screen;
        this.myUiSchemeController = new UiSchemeController(this.myStage, guiScreen.yostage.getStageModel());
        this.myUiSchemeController.start();
        // Skipped when getRole() returns 3. Otherwise the banner hears of the preload only if a
        // banner container exists and startBannerController has already run.
        if (this.myApp.getRole() != 3) {
            if (this.myApp.getBannerContainer() != null && this.myBannerController != null) {
                this.myBannerController.glAfterPreload();
            }
        }
        guiScreen.afterPreload();
        // Sizes the screen once now; later sizes come from the resize listener added next.
        this.layout();
        this.myStage.onResize.add(this.onStageResize);
    }

    private void layout() {
        AppView view = this.myApp.getView();
        Stage stage = view.getStage();
        AppScreen screen = view.screen;
        // Reads the size from the view's current stage rather than myStage, and gives the screen
        // the stage's full width and height.
        screen.setSize(stage.getWidth(), stage.getHeight());
    }

    public void requestSleep() {
        // Throws when called off the GL thread controller's thread. A null view is logged as
        // severe and, like a null screen, makes the call do nothing.
        if (Thread.currentThread() != this.myApp.glThreadController.getThread()) {
           throw new RuntimeException("not GL thread");
        } else if (this.myApp.getView() == null) {
            D.severe("AppViewController.requestSleep(), getView() is null");
        } else {
            AppScreen screen = this.myApp.getView().screen;
            if (screen!=null) {
                screen.requestSleep();
            }
        }
    }

    public void releaseSleep() {
        if (Thread.currentThread() != this.myApp.glThreadController.getThread()) {
            throw new RuntimeException("not GL thread");
        } else {
        	// Unlike requestSleep, expects the view and its screen to be non-null.
        	this.myApp.getView().screen.releaseSleep();
        }
    }

    public void setWaitScreenController(WaitScreenController waitScreenController) {
        this.myWaitScreenController = waitScreenController;
    }

    public WaitScreenController getWaitScreenController() {
        return this.myWaitScreenController;
    }

    public BannerController getBannerController() {
        return this.myBannerController;
    }

    public InterstitialController getInterstitialController() {
        return this.myInterstitialController;
    }

    public TutorialInspectorTouchController requestTutorialInspectorController() {
        // Created on first request and reused until dispose clears it; the other two request
        // methods work the same way.
        if (this.myTutorialInspectorController == null) {
            this.myTutorialInspectorController = new TutorialInspectorTouchController(this.myApp);
        }
        return this.myTutorialInspectorController;
    }

    public TutorialHudSwipeController requestTutorialHudSwipeController() {
        if (this.myTutorialHudSwipeController == null) {
            this.myTutorialHudSwipeController = new TutorialHudSwipeController(this.myApp);
        }
        return this.myTutorialHudSwipeController;
    }

    public TutorialTimeSwipeController requestTutorialTimeSwipeController() {
        if (this.myTutorialTimeSwipeController == null) {
            this.myTutorialTimeSwipeController = new TutorialTimeSwipeController(this.myApp);
        }
        return this.myTutorialTimeSwipeController;
    }

    public Stage getStage() {
        return this.myStage;
    }
}
