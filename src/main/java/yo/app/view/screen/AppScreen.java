/*
 * Abstract base for the app's main screen: it owns the YoStage and the HUD controllers that
 * subclasses create in doAfterPreload, and coordinates them. afterPreload must run after yostage
 * is set. It creates the stage and touch controllers and the HUD read-conflict tracker, subscribes
 * to landscape changes, then calls the subclass hook and applies deferred work. The HUD and top
 * HUD are created lazily, and the dialog glass is inserted just above the top HUD. The swipe
 * methods turn one phase value into inspector morphing and time-bar cursor fading. Disposal
 * removes the landscape listeners and releases the controllers.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.HudReadConflict;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBox;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.view.AppYoStageController;
import yo.app.view.DebugPanelController;
import yo.app.view.InspectorFolderController;
import yo.app.view.StageTouchController;
import yo.host.model.options.OptionsInspector;
import yo.host.view.YoStageController;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.inspector.InspectorFolder;

public abstract class AppScreen extends RsBox {

	public static final int FULL_HUD_ANIMATION_TIME = 250;
	protected App myApp;
	
	public YoStage yostage;
	protected HeaderController myHeaderController;
	private TopHud myTopHud;
	private RsControl myHud;
	protected DisplayObjectContainer myTimeBarContainer;
	private YoStageController myYoStageController;
	
	protected TimeBarController myTimeBarController;
	protected ForecastPanelController myForecastPanelController;
	protected InfoPanelController myInfoPanelController;
	protected DebugPanelController myDebugPanelController;
	
	protected EventBox myEventBox;
	protected CopyrightBar myCopyrightBar;
	protected TimeIndicatorController myTimeIndicatorController;
	private StageTouchController myStageTouchController;
	protected RefreshSwitchController myRefreshSwitchController;
	protected LiveButtonController myLiveButtonController;
	private Landscape myTrackedLandscape;
	protected AlarmPromptController myAlarmPromptController;
	
	/**
	 * When the stage switches landscapes, the resize listener moves from the old landscape to the
	 * new one, so only the current landscape is watched; the conflict line is then recomputed.
	 */
	private EventListener onLandscapeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Landscape landscape = yostage.getLandscape();
			if (myTrackedLandscape != landscape) {
				if (myTrackedLandscape != null) myTrackedLandscape.onResize.remove(onLandscapeResize);
				myTrackedLandscape = landscape;
				if (landscape != null) landscape.onResize.add(onLandscapeResize);
			}
			updateHudConflict();
		}
	};

	private EventListener onLandscapeResize = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateHudConflict();
		}
	};
	
	public float verticalGap = 0;
	public float horizontalGap = 0;
	private RsControl myFullHud;

	private ObjectAnimator myFullHudAnimator;

	/**
	 * NaN never equals any value, so the first setTopHudTargetY call always goes through and
	 * creates the animator.
	 */
	private float myFullHudTargetY = Float.NaN;

	private boolean myHudSwipeHaveInspector;

	/**
	 * Phases captured in hudSwipeStart; hudSwipeProgress applies only the change since then.
	 */
	private float myHudSwipeStartPhase = 0;

	private float myHudSwipeInspectorStartPhase = 0;
	
	protected InspectorFolderController myInspectorFolderController;
	protected Quad myDialogGlass;

	private HudReadConflict myHudReadConflict;

	public AppScreen (App app) {
		myApp = app;
		// Half-transparent black quad, made interactive so it receives touches while it is shown
		// over the HUD.
		myDialogGlass = new Quad();
		myDialogGlass.setColor(0x0);
		myDialogGlass.setAlpha(0.5f);
		
		myDialogGlass.setInteractive(true);
	}
	
	public void afterPreload() {
		myDebugPanelController = new DebugPanelController(myApp);
		myDebugPanelController.afterPreload();
		myYoStageController = new AppYoStageController(yostage, myApp.getContext());
		myYoStageController.setAccelerometerController(myApp.getAccelerometerController());
		
		LandscapeLoadTask landscapeLoadTask = myApp.landscapeLoadTask;
		myYoStageController.afterPreload(landscapeLoadTask);
		
		myStageTouchController = new StageTouchController(myApp, stage);
		myStageTouchController.start();
		
		myHudReadConflict = new HudReadConflict();
		yostage.onLandscapeChange.add(onLandscapeChange);
		Landscape landscape = yostage.getLandscape();
		// The first landscape is hooked here directly, because onLandscapeChange only handles
		// later switches.
		landscape.onResize.add(onLandscapeResize);
		myTrackedLandscape = landscape;
		doAfterPreload();
		
		// apply everything buffered
		getThreadController().getDeferrer().apply();
	}
	
    protected abstract void doAfterPreload();

    @Override
    protected void doBeforeChildrenDispose() {
    	// The stage controller is created only in afterPreload, so a null check here also means no
    	// listeners were attached and the stage was never handed to a controller.
    	if (myYoStageController != null) {
    		yostage.onLandscapeChange.remove(onLandscapeChange);
    		if (myTrackedLandscape != null) {
    			myTrackedLandscape.onResize.remove(onLandscapeResize);
    			myTrackedLandscape = null;
    		}
			yostage.dispose();
			myYoStageController.dispose();
			myYoStageController = null;
		}
    	if (myDebugPanelController != null) {
			myDebugPanelController.dispose();
			myDebugPanelController = null;
		}
		if (myRefreshSwitchController != null) {
			myRefreshSwitchController.dispose();
			myRefreshSwitchController = null;
		}
	}
    
    @Override
    protected void doDispose() {
    	if (myStageTouchController != null) {
    		myStageTouchController.dispose();
    		myStageTouchController = null;
    	}
    	yostage = null;
    }

    /**
     * Before afterPreload or after disposal this only logs and prints a stack trace instead of
     * throwing.
     */
    public void requestSleep() {
		if (myYoStageController == null) {
			D.severe("AppScreenController.requestSleep(), myYoStageController is null");
			new Exception().printStackTrace();
		} else myYoStageController.requestSleep();
	}
    
	public void releaseSleep() {
		if (myYoStageController == null) {
			D.severe("AppScreenController.releaseSleep(), myYoStageController is null\ne..." + RsUtil.formatStackTrace(new Exception()));
			new Exception().printStackTrace();
		}
		else myYoStageController.releaseSleep();
	}
	
	/**
	 * The header, inspector, forecast and time-bar controllers must already be set by
	 * doAfterPreload; only the inspector view may be missing and is then skipped.
	 */
	public void setUiEnabled(boolean value) {
		apply();
		getTopHud().setInteractive(value);
		myHeaderController.requestView().setInteractive(value);
		InspectorFolder inspectorFolder = myInspectorFolderController.getView();
		if (inspectorFolder != null) {
			inspectorFolder.setInteractive(value);
		}
		myForecastPanelController.requestView().setInteractive(value);
		myTimeBarController.requestView().setInteractive(value);
		
		doSetUiEnabled(value);
	}
	
	protected void doSetUiEnabled(boolean value) {
		D.severe("ViewController.doSetUiEnabled() is not overridden");
	}


	public void hudSwipeStart(float phase, boolean animated) {
		myHudSwipeStartPhase = phase;
		
		Boolean isPortrait = stage.isPortraitOrientation();
		// The inspector follows the swipe only on non-phones or in portrait, and only while it is
		// morphing or the inspector option is visible.
		myHudSwipeHaveInspector = (!DeviceProfile.isPhone || isPortrait) && (myInspectorFolderController.isMorphing() || OptionsInspector.isVisible());
		
		if (myHudSwipeHaveInspector) {
			if (!animated) {
				myInspectorFolderController.getTemperatureIndicator().setExpandable(false);
			}
			// The start phase is 1 if the inspector is open and 0 if closed, but a morph already
			// running supplies its own phase, so the swipe continues from where that morph stands.
			myHudSwipeInspectorStartPhase = myInspectorFolderController.getView().isOpen() ? 1f : 0f; 
			if (myInspectorFolderController.isMorphing()) myHudSwipeInspectorStartPhase = myInspectorFolderController.getMorphingPhase();
			myInspectorFolderController.startManualMorphing(animated);
		}

		// Both panels stay non-interactive during the swipe; hudSwipeFinish turns them back on.
		myForecastPanelController.requestView().setInteractive(false);
		myTimeBarController.requestView().setInteractive(false);
	}

	public void hudSwipeProgress(float phase) {
		myTimeBarController.getView().getCursor().setAlphaPhase(phase);
		if (myHudSwipeHaveInspector) {
			// Example: inspector start 0, swipe start 0.2, phase 0.9 gives 0.7; a result such as
			// 1.3 is clamped to 1.
			float inspectorPhase = Math.min(1, Math.max(0, myHudSwipeInspectorStartPhase + phase - myHudSwipeStartPhase));
			myInspectorFolderController.setMorphingPhase(inspectorPhase);
		}
	}

	public void hudSwipeFinish() {
		if (myHudSwipeHaveInspector) {
			myHudSwipeHaveInspector = false;
			float inspectorPhase = myInspectorFolderController.getMorphingPhase();
			// At exactly 0 or 1 the manual morph just ends; otherwise it animates to the nearer
			// end, so 0.7 opens, while 0.4 and 0.5 close.
			if (inspectorPhase == 0 || inspectorPhase == 1) {
				myInspectorFolderController.finishManualMorphing();
			}
			else {
				boolean inspectorOpen = inspectorPhase > 0.5;
				myInspectorFolderController.startMorphingAnimation(inspectorOpen);
			}
		}
		myForecastPanelController.requestView().setInteractive(true);
		myTimeBarController.requestView().setInteractive(true);
	}
	
	public App getApp() {
		return myApp;
	}
	
	public LiveButtonController getLiveButtonController() {
		return myLiveButtonController;
	}
	
	public InspectorFolderController getInspectorFolderController() {
		return myInspectorFolderController;
	}
	
	/**
	 * In landscape the scroll ratio is always centred at 0.5 and value is ignored; the getter
	 * reports the same.
	 */
	public void setYoStageScrollXRatio(float value) {
		YoStage pole = yostage;
		if (stage.isPortraitOrientation()) {
			pole.setScrollXRatio(value);
		} else {
			pole.setScrollXRatio(0.5f);
		}
	}
	
	public float getYoStageScrollXRatio() {
		return stage.isPortraitOrientation() ? yostage.getScrollXRatio() : 0.5f;
	}
	
	public DebugPanelController getPanelDebugController() {
		return myDebugPanelController;
	}

	public RsControl getHud () {
		if (myHud == null) {
			myHud = new RsControl();
			myHud.name = "hud";
		}
		return myHud;
	}
	
	public TopHud getTopHud () {
		if (myTopHud == null) {
			myTopHud = new TopHud(this);
			myTopHud.name = "topHud"; 
			getHud().addChild(myTopHud);
		}
		return myTopHud;
	}

	/**
	 * A repeated target is ignored. On the first call the top HUD is placed at y at once, so it
	 * does not animate from its old position. Later calls cancel a running animation and animate
	 * to the new y over FULL_HUD_ANIMATION_TIME ms.
	 */
	protected void setTopHudTargetY(float y) {
		if (myFullHudTargetY != y) {
			myFullHudTargetY = y;
			if (myFullHudAnimator == null) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getTopHud(), "y");
				animator.setDuration(FULL_HUD_ANIMATION_TIME);
				myFullHudAnimator = animator;
				getTopHud().setY(y);
			}
			myFullHudAnimator.setFloatValues(y);
			if (myFullHudAnimator.isRunning()) myFullHudAnimator.cancel();
			myFullHudAnimator.start();
		}
	}
	
	public HeaderController getHeaderController() {
		return myHeaderController;
	}
	
	public ForecastPanelController getForecastPanelController () {
		return myForecastPanelController;
	}
	
	public TimeBarController getTimeBarController () {
		return myTimeBarController;
	}
	
	public StageTouchController getStageTouchController() {
		return myStageTouchController;
	}

	public AlarmPromptController getAlarmPromptController() {
		return myAlarmPromptController;
	}

	public TimeIndicatorController getTimeIndicatorController() {
		return myTimeIndicatorController;
	}
	
	public void setDialogGlassVisible(boolean visible) {
		// glass is placed right above the top hud
		int pos = getHud().children.indexOf(getTopHud()) + 1;
		DisplayUtil.nest(getHud(), myDialogGlass, visible, pos);
		invalidate();
	}

	/**
	 * Converts the landscape's conflict level to a screen y: H + (level * vectorScale -
	 * landHeight) * landScale. Example: H 1000, land height 400, vectorScale 1, level 100 and
	 * scale 1.5 give 1000 - 450 = 550. A level of -1 sets y to -1; with no landscape nothing is
	 * updated.
	 */
	private void updateHudConflict () {
		int y = -1;
		Landscape landscape = yostage.getLandscape();
		if (landscape == null) return;
		LandPart land = landscape.getLand();
		int level = landscape.info.getHudConflictLevel();
		if (level != -1) {
			float H = getHeight();
			float S = landscape.getLandScale();

			float scaledY = -land.getHeight();
			float vectorScale = landscape.getVectorScale();
			scaledY += vectorScale * level;
			
			y = (int)(H + scaledY * S);
		}
		
		myHudReadConflict.setGlobalY(y);
	}

	public HudReadConflict getHudReadConflict () {
		return myHudReadConflict;
	}
	
}
