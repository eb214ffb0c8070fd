/*
 * Runs an onboarding walkthrough over the app screen: a finger sprite and an arrow show horizontal
 * swipes, a description label changes text at each step, and the user is then led to press the
 * live button. The state moves from IDLE to SWIPE_FIRST, SWIPE_SECOND, TAP_LIVE and ENJOY.
 * Swipe-end events from the stage touch controller, moment change events and a 16 ms timer that
 * animates the finger and arrow drive these steps. In ENJOY the timer is re-armed with READ_DELAY,
 * and its next tick fades the label out. The label's visibility change then calls finish, which
 * removes listeners and sprites and dispatches onFinish. start must be called once from IDLE;
 * cancel and dispose tear down at any step.
 */
package yo.app.activity.guide;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.StageTouchController;
import yo.app.view.screen.AppScreen;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;
import yo.lib.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
    public static final long ENJOY_DISSOLVE_DELAY = 2000;
	/**
	 * How long the ENJOY text stays before the fade-out begins; enterEnjoy uses it as the timer
	 * delay, so the next tick starts the fade.
	 */
	private static final long READ_DELAY = 2000;
    /**
     * Step codes held in myState and compared with ==; layout, tick and updateDescriptionText all
     * branch on them.
     */
    private static int IDLE = 0;
    private static int SWIPE_FIRST = 1;
    private static int SWIPE_SECOND = 2;
    private static int TAP_LIVE = 3;
    private static int ENJOY = 4;
    private static int FINISHED = 5;
    private App myApp;
    private int myState;
    private Timer myTimer;
    private Sprite myFingerImage;
	private float mySpriteScale;
    private RsButton myDescriptionLabel;
    private Sprite myArrowMc;
	/**
	 * Start time for the 4-second finger cycle in tickSwipe.
	 */
	private long myStartMs;
    /**
     * Counts only swipes that moved time forward by at least two whole hours.
     */
    private int myStageSwipeCount;
	private boolean myIsComplete;
	public Signal onFinish;
	/**
	 * Moment GMT taken at swipe start; while null, a swipe end is ignored.
	 */
	private Date mySwipeStartGmt;
	/**
	 * When true, start does not run the timer, the arrow and finger are frozen at a fixed pose,
	 * and the label sits 80 dp lower.
	 */
	public boolean isScreenShot;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Reacts only in TAP_LIVE, when the moment becomes live, which advances to the final
			// step.
			if (myState == TAP_LIVE && myApp.getModel().getMomentModel().moment.isLive()) enterEnjoy();
		}
	};
	
	private EventListener onLocaleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The text update and layout go through the GL thread controller's queue rather than
			// running on the caller's thread.
			myApp.glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					updateDescriptionText();
					layout();
				}
			});
		}
	};
	
	private EventListener onStageSwipeStart = new EventListener() {
        public void onEvent(Event event) {
			// The finger is hidden while the user swipes, and the moment's GMT is kept so the
			// swipe end can measure the shift.
			myFingerImage.setVisible(false);
			Moment moment = myApp.getModel().getMomentModel().moment;
			mySwipeStartGmt = moment.createGmt();
        }
    };

    private EventListener onStageSwipeEnd = new EventListener() {
        public void onEvent(Event event) {
			if (mySwipeStartGmt == null) return;
			myFingerImage.setVisible(true);
			Moment moment = myApp.getModel().getMomentModel().moment;
			// Integer division truncates to whole hours. A shift of 2 h 59 min gives 2 and counts,
			// and 1 h 59 min gives 1 and returns. Backward swipes give a negative value and are
			// also ignored.
			long timeShift = (moment.requestGmt().getTime() - mySwipeStartGmt.getTime())/3600000;
			float altitudeFactor = 2;
			if (timeShift < altitudeFactor) return;
			// The first qualifying swipe only switches the text to the second prompt.
			if (myStageSwipeCount == 0) {
				myState = SWIPE_SECOND;
				updateDescriptionText();
				layout();
			}
			myStageSwipeCount += 1;

			// After the second qualifying swipe, the tutorial goes to the live-button step if the
			// moment is not live. If it is already live, there is nothing to return from, so it
			// logs and finishes.
			if (myStageSwipeCount >= 2) {
				if (!moment.isLive()) {
					exitSwipe();
					enterTapLive();
					
				}
				else {
					D.severeStackTrace("TutorialTimeSwipeController, live step missing");
					finish();
				}
			}
        }
    };

    private EventListener onScreenAfterLayout = new EventListener() {
        public void onEvent(Event event) {
            layout();
        }
    };

    private EventListener onTick = new EventListener() {
        public void onEvent(Event event) {
            tick();
        }
    };

	private EventListener onDescriptionInvisible = new EventListener() {
		@Override
		public void onEvent (Event event) {
			finish();
		}
	};

	/**
	 * Nothing is shown or subscribed until start.
	 */
	public TutorialTimeSwipeController(App app) {
		onFinish = new Signal();
        myState = IDLE;
        myStageSwipeCount = 0;
		myIsComplete = false;
		isScreenShot = false;

        myApp = app;
    }

	/**
	 * Same teardown as cancel; after finish has run once, a second call returns before dispatching
	 * onFinish again.
	 */
	public void dispose () {
		finish();
	}

    public void start () {
		// The tracker event is sent before the IDLE check, so a repeated start still reports.
		Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("timeSwipe.start").build());
        if (myState != IDLE) {
            D.severe("TutorialTimeSwipeController is running");
            return;
        }

        AppView appView = myApp.getView();
        AppScreen screen = appView.screen;
        Stage stage = appView.getStage();
        UiManager ui = stage.getUiManager();
        float dpiScale = ui.dpiScale;
		mySpriteScale = Finger.getDefaultScale();

        TextureAtlas atlas = myApp.tutorialAtlasTask.getAtlas();

        myFingerImage = atlas.createImage("finger");
        // The pivot fixes which point of the image lands on the coordinates set later and is the
        // centre of the 30-degree tilt.
        myFingerImage.setPivotX(72);
        myFingerImage.setPivotY(7);
		myFingerImage.setRotation((float)Math.PI/6);
		myFingerImage.setScaleX(mySpriteScale * dpiScale);
		myFingerImage.setScaleY(mySpriteScale * dpiScale);
		screen.addChild(myFingerImage);

        myArrowMc = atlas.createImage("swipe_arrow");
        myArrowMc.setPivotX(myArrowMc.getWidth() / 2);
        float scale = mySpriteScale*dpiScale;
        myArrowMc.setScaleX(scale);
        // In right-to-left locales a negative x scale mirrors the arrow; the centred pivot keeps
        // it in place.
        if (RsLocale.rtl) myArrowMc.setScaleX(-scale);
        myArrowMc.setScaleY(scale);
        screen.addChild(myArrowMc);

        RsButton descriptionLabel = new RsButton();
		descriptionLabel.setAlphaSchemeId("alpha");
		descriptionLabel.setColorSchemeId("color");
        // The button is disabled and serves only as a text display with alpha animation.
        descriptionLabel.setEnabled(false);
        descriptionLabel.fontStyle = ui.theme.getMediumFontStyle();

		descriptionLabel.setHudReadConflict(screen.getHudReadConflict());
		myDescriptionLabel = descriptionLabel;
		screen.addChild(descriptionLabel);
		screen.getOnAfterLayout().add(onScreenAfterLayout);
		
        myState = SWIPE_FIRST;
        myStageSwipeCount = 0;

        updateDescriptionText();
        // Fades the label in from transparent.
        myDescriptionLabel.setAlpha(0);
        myDescriptionLabel.setTargetAlpha(1);

        StageTouchController stageTouchController = appView.screen.getStageTouchController();
        Signal hSwipeStartSignal = stageTouchController.onHorizontalSwipeStart;
        hSwipeStartSignal.add(onStageSwipeStart);
        Signal hSwipeEndSignal = stageTouchController.onHorizontalSwipeEnd;
        hSwipeEndSignal.add(onStageSwipeEnd);
        
        myApp.getModel().getMomentModel().moment.onChange.add(onMomentChange);
        
        // The locale listener exists only in debug mode, and finish removes it under the same
        // condition.
        if (D.debug) RsLocale.onChange.add(onLocaleChange);

        layout();
        myStartMs = System.currentTimeMillis();

        // A 16 ms delay gives roughly 60 ticks per second. The direct tick below places the finger
        // at once, and in screenshot mode that single tick is the only one.
        myTimer = new Timer(16);
        myTimer.onTick.add(onTick);

        tick();

		if (!isScreenShot) myTimer.start();
    }

    private void finish () {
		// State is reset before the timer check, so a later call finds the timer null and returns
		// without a second onFinish.
		int state = myState;
		myState = IDLE;
		if (myTimer == null) return;
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		myTimer = null;

		AppView appView = myApp.getView();
		AppScreen screen = appView.screen;

		screen.getOnAfterLayout().remove(onScreenAfterLayout);

		// exitSwipe runs only if the swipe steps were never left, because it nulls the arrow and
		// must run once.
		if (state == SWIPE_FIRST || state == SWIPE_SECOND) exitSwipe();

		if (myFingerImage != null) {
			myFingerImage.parent.removeChild(myFingerImage);
			myFingerImage = null;
		}

		if (myDescriptionLabel != null) {
			myDescriptionLabel.parent.removeChild(myDescriptionLabel);
			myDescriptionLabel = null;
		}

		screen.getOnAfterLayout().remove(onScreenAfterLayout);
		
		myApp.getModel().getMomentModel().moment.onChange.remove(onMomentChange);

        if (D.debug) {
            RsLocale.onChange.remove(onLocaleChange);
        }
			
		// Dispatched after all teardown.
		onFinish.dispatch(null);
    }

	public void cancel () {
		finish();
	}

    /**
     * Unsubscribes the swipe handlers and removes the arrow. Callers guarantee it runs once, since
     * myArrowMc becomes null.
     */
    private void exitSwipe () {
        AppView appView = myApp.getView();
        StageTouchController stageTouchController = appView.screen.getStageTouchController();
        Signal hSwipeStartSignal = stageTouchController.onHorizontalSwipeStart;
        hSwipeStartSignal.remove(onStageSwipeStart);
        Signal hSwipeEndSignal = stageTouchController.onHorizontalSwipeEnd;
        hSwipeEndSignal.remove(onStageSwipeEnd);


		myArrowMc.parent.removeChild(myArrowMc);
		myArrowMc = null;
    }

    private void enterTapLive () {
        AppView appView = myApp.getView();
        AppScreen screen = appView.screen;
        Stage stage = appView.getStage();
        UiManager ui = stage.getUiManager();
        float screenDensityScale = ui.dpiScale;
		// Stopping the timer freezes the finger. layout then places it, untilted, under the live
		// button, and that button's skin is highlighted.
		myTimer.stop();
        myState = TAP_LIVE;
		myFingerImage.setRotation(0);
		myFingerImage.setScaleX(mySpriteScale * screenDensityScale);
		myFingerImage.setScaleY(mySpriteScale * screenDensityScale);
        AlphaSkin skin = (AlphaSkin)screen.getLiveButtonController().getView().getDefaultSkin();
        skin.startHighlight();
        updateDescriptionText();
        layout();
    }
    
    private void enterEnjoy () {
		// Removes the finger, stores the completed flag in options and switches to the final text.
		// The timer is then restarted with READ_DELAY, so after 2000 ms tick begins a 2000 ms
		// fade-out.
		Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("timeSwipe.enjoy").build());
		
        AppView appView = myApp.getView();
        AppScreen screen = appView.screen;

        AlphaSkin skin = (AlphaSkin)screen.getLiveButtonController().getView().getDefaultSkin();
        skin.stopHighlight();

		if (myFingerImage != null) {
			myFingerImage.parent.removeChild(myFingerImage);
			myFingerImage = null;
		}
        
        myIsComplete = true;
        OptionsGeneral.setTutorialComplete(true);
        myState = ENJOY;

        myDescriptionLabel.setVisible(true);
		myDescriptionLabel.setTargetAlpha(1);
        // The label's fade now takes 1000 ms.
        myDescriptionLabel.setAlphaAnimationDuration(1000);

        updateDescriptionText();
        layout();
        
		myTimer.stop();
        myTimer.setDelay(READ_DELAY);
        myTimer.start();
    }
    
    /**
     * Places the finger (TAP_LIVE only), sizes and places the label, and in the swipe steps puts
     * the arrow under the label and re-runs tick.
     */
    private void layout () {
        AppView appView = myApp.getView();
        AppScreen screen = appView.screen;
        Stage stage = appView.getStage();
		float dpiScale = stage.getUiManager().dpiScale;
        int stageWidth = stage.getWidth();
        boolean isPortrait = stage.getWidth() < stage.getHeight();

        if (myState == TAP_LIVE) {
            RsButton button = screen.getLiveButtonController().getView();
			float offset = 10 * dpiScale;
			boolean isVisible = button != null;
			myFingerImage.setVisible(isVisible);

			if (myFingerImage.isVisible()) {
				button.validate();
				// The point 70 dp from the left of the button's parent at the button's bottom edge
				// is converted into the finger parent's coordinates, then moved 10 dp down.
				Point globalPoint = new Point(70 * dpiScale, button.getY() + button.getHeight());
				DisplayUtil.localToGlobal(button.parent, globalPoint, globalPoint);
				Point screenPoint = DisplayUtil.globalToLocal(myFingerImage.parent, globalPoint);
				myFingerImage.setX(screenPoint.x);
				myFingerImage.setY(screenPoint.y + offset);
            }
        }

		// The label is applied, given a new max width, invalidated and applied again so its width
		// reflects the limit before centring.
		myDescriptionLabel.apply();
		float textMarginX = 20 * dpiScale;
		float maxTextWidth = 600 * dpiScale;
		// Max width is min(stage width - 20 dp, 600 dp). For example, with a 1080 px stage at dpi
		// scale 3, that is min(1060, 1800) = 1060 px.
		maxTextWidth = Math.min(stage.getWidth() - textMarginX, maxTextWidth);
		myDescriptionLabel.getLabel().setMaxWidth(maxTextWidth);
        myDescriptionLabel.invalidate();
		myDescriptionLabel.apply();

		D.p("before enjoy layout");
        int x = 0;
        int y = 0;
        // The label is centred horizontally below the hud. On landscape tablets it goes instead 50
        // dp below the time bar. The top hud swipe controller's scroll X is then added.
        if (myState == SWIPE_FIRST || myState == SWIPE_SECOND || myState == ENJOY) {
            x = (int)(stage.getWidth()/2 - myDescriptionLabel.getWidth()/2);
            RsControl hud = screen.getHud();

			D.p("x=" + x + ", stage.width=" + stage.getWidth() + ", myDescriptionLabel.getWidth()=" + myDescriptionLabel.getWidth());

			float hudScrollY = screen.getTopHud().getSwipeController().getScrollX();
			y = (int)hud.getHeight();
			D.p("hud.getHeight()=" + hud.getHeight());

			if (DeviceProfile.isTablet && !isPortrait) {
				TimeBar timeBar = screen.getTimeBarController().getView();
				float timeBarY = timeBar.getY();
				y = (int)(timeBar.getHeight() + timeBarY + 50 * dpiScale);

			}

			y = (int)(y + hudScrollY);

			// let the description text go below the hud
			y = (int)(y + 10 * dpiScale);

			if (isScreenShot) {
				y = (int)(y + 80 * dpiScale);
			}
            
        }
        else if (myState == TAP_LIVE) {
			// The label's left edge lines up with the finger image's scaled left edge below the
			// finger. In landscape it goes to the right of the finger, level with it.
			x = (int)(myFingerImage.getX() - myFingerImage.getPivotX() * myFingerImage.getScaleX());
			y = (int)(myFingerImage.getY() + myFingerImage.getHeight() + 10*dpiScale);

			if (!isPortrait) {
				x = (int)(myFingerImage.getX() - myFingerImage.getPivotX() * myFingerImage.getScaleX() + myFingerImage.getWidth());
				y = (int)myFingerImage.getY();
			}
        }
		myDescriptionLabel.setX(x);
		myDescriptionLabel.setY(y);

		D.p("myDescriptionLabel.getX()=" + myDescriptionLabel.getX() + ", y=" + myDescriptionLabel.getY());

		// y becomes the arrow's top, 10 dp below the label's bottom.
		y = (int)(y + myDescriptionLabel.getHeight() + 10*dpiScale);

        if (myState == SWIPE_FIRST || myState == SWIPE_SECOND) {
            myArrowMc.setY(y);
            myArrowMc.setX(stageWidth/2f);
            // Moves the finger onto the repositioned arrow right away, without waiting for the
            // timer.
            tick();
        }

    }

    private void tick () {
        if (myState == ENJOY) {

			// The fade-out listener is added here so that finish runs once the label turns
			// invisible. Stopping the timer makes this branch run once.
			myDescriptionLabel.onVisibleChange.add(onDescriptionInvisible);
			myDescriptionLabel.setTargetAlpha(0);
			myDescriptionLabel.setAlphaAnimationDuration(2000);
            myTimer.stop();
        }
        else if (myState == SWIPE_FIRST || myState == SWIPE_SECOND) {
            tickSwipe();
        }
    }
    
    private void tickSwipe () {
        Stage stage = myApp.getView().getStage();
		UiManager ui = stage.getUiManager();
        int stageWidth = stage.getWidth();
        float dpiScale = ui.dpiScale;

        // Triangle wave over each second: 1 at 0 ms, 0 at 500 ms, 0.5 at 250 ms. The arrow alpha
        // therefore pulses between 0.5 and 1.
        float value = Math.abs((float)(System.currentTimeMillis() % 1000) / 1000 - 0.5f) * 2;
		
		float alpha = 0.5f+0.5f*value;
		if (isScreenShot) alpha = 1;
        myArrowMc.setAlpha(alpha);

		long time = System.currentTimeMillis() - myStartMs;

		if (myFingerImage.isVisible()) {
			long cycleTimeMs = 4000;
			// Phase within a 4000 ms cycle. From 0 to 0.05 the finger is pressed at scale 1.3 at
			// x1. It then shrinks to 1 by 0.1, slides to x2 by 0.7, grows back to 1.3 by 0.75, and
			// holds at x2.
			float duration = Math.abs((float)(time % cycleTimeMs)/cycleTimeMs);

			if (isScreenShot) duration = 0.7f;

			// Start and end of the slide are the arrow's left and right edges, shifted 40 dp
			// right.
			float x1 = myArrowMc.getX() - myArrowMc.getWidth()/2 + 40*dpiScale;
			float x2 = myArrowMc.getX() + myArrowMc.getWidth()/2 + 40*dpiScale;
			float y = myArrowMc.getY() + myArrowMc.getHeight()/2;
			float fingerX = x1;
			float scale = 1;

			if (duration < 0.05) {
				scale = 1.3f;
				fingerX = x1;
			}
			else if (duration < 0.1) {
				float f = (duration - 0.05f)/0.05f;
				scale = 1.3f - f*0.3f;
				fingerX = x1;
			}
			else if (duration < 0.7) {
				float f = (duration - 0.1f)/0.6f;
				// At phase 0.4, f is 0.5, so the finger is halfway along the arrow.
				fingerX = x1 + f*(x2 - x1);
			}
			else if (duration < 0.75) {
				float f = (duration - 0.7f)/0.05f;
				scale = 1 + f*0.3f;
				fingerX = x2;
			}
			else {
				scale = 1.3f;
				fingerX = x2;
			}

			// Mirrors the finger across the stage width for right-to-left locales.
			if (RsLocale.rtl) fingerX = stageWidth - fingerX;

			myFingerImage.setX(fingerX);
			myFingerImage.setY(y);
			myFingerImage.setScaleX(mySpriteScale * scale * dpiScale);
			myFingerImage.setScaleY(scale * mySpriteScale * dpiScale);
		}
    }
    
    private void updateDescriptionText () {
        String text;
        if (myState == SWIPE_FIRST ) {
            text = RsLocale.get("Swipe the screen to see weather changes over time");
        }
        else if (myState == SWIPE_SECOND ) {
            text = RsLocale.get("And one more time");
        }
        else if (myState == TAP_LIVE) {
            text = RsLocale.get("Press the 'LIVE' button to return to current time");
        }
        else {
            text = RsLocale.get("Watch weather with pleasure");
        }
        myDescriptionLabel.setText(text);
    }
    
	/**
	 * Becomes true only in enterEnjoy and is never reset.
	 */
	public boolean isComplete () {
		return myIsComplete;
	}

}
