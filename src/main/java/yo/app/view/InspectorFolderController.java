/*
 * Owns the inspector folder view, keeps its open or closed state in line with the HUD and
 * inspector options, and animates it between closed (phase 0) and open (phase 1). A morph can be
 * driven by hand through startManualMorphing, setMorphingPhase and finishManualMorphing, or by a
 * timer when the folder's action fires. Both paths share one phase, and finishMorphing snaps that
 * phase to open or closed. On phones the time indicator and live button slide along with the
 * folder. createView must run before any other method, because the rest use the folder it builds.
 */
package yo.app.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import rs.lib.DeviceProfile;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.transition.CoordinateTransition;
import rs.lib.util.Timer;

import yo.app.view.screen.AppScreen;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsInspector;
import yo.host.model.options.OptionsUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;

public class InspectorFolderController {
	private AppScreen myHost;
	private InspectorFolder myFolder;
	private Inspector myInspector;
	private TemperatureIndicator myTemperatureIndicator;
	private MomentModel myMomentModel;
	private boolean myIsMorphing;
	private boolean myIsExpanding;
	
	/**
	 * Adds the swipe scroll listener only after the inspector is initialised, so that a horizontal
	 * swipe cancels any press on the folder. dispose removes it under the same condition.
	 */
	private EventListener afterInspectorInit = new EventListener(){

		@Override
		public void onEvent(Event event) {
			myInspector.getSwipeController().onScrollX.add(onContainerSwipeScroll);
		}
		
	};

	private EventListener onOptionsChange = new EventListener(){
		@Override
		public void onEvent(Event event) {
			// The option change is handled on the host's thread controller, so the folder may have
			// been disposed by the time the runnable runs, hence the null check.
			myHost.getThreadController().queueEvent(new Runnable(){
				@Override
				public void run() {
					if (myFolder == null) return;
					updateOpenState(false);
				}
				
			});
		}
	};
	
	private EventListener onMomentModelChange = new EventListener(){
		@Override
		public void onEvent(Event event) {
		}
	};
	
	private EventListener onStageResize = new EventListener(){
		@Override
		public void onEvent(Event event) {
			updateOpenState(false);
		}
	};
	
	private EventListener onContainerSwipeScroll = new EventListener(){
		@Override
		public void onEvent(Event event) {
			myFolder.cancelPress();
		}
	};
	
	private EventListener onAction = new EventListener(){
		@Override
		public void onEvent(Event event) {

			// A manual morph (dragging without the animation) ignores taps, while a tap during a
			// running animation reverses it.
			if (myIsMorphing) {
				if (!myIsMorphingAnimation) {
					return;
				}
			}
			if (!OptionsUi.isFullHud()) {
				myHost.getTopHud().revealSwipe();
			}
			else {
				// Normally the tap toggles the folder. In mid-animation it reverses the current
				// direction instead: for example, a tap while expanding targets closed.
				boolean wantOpen = !myFolder.isOpen();
				if (myIsMorphing) {
					wantOpen = !myIsExpanding;
				}
				// Marks the animation as user-initiated, so that when it ends the resulting
				// visibility is stored in OptionsInspector.
				myModelMorphingAnimation = true;
				startMorphingAnimation(wantOpen);
			}
		}
	};
	

	private long myLastMs;
	private Timer myAnimationTimer;
	private CoordinateTransition myTimeIndicatorTransition;
	private CoordinateTransition myLiveButtonTransition;
	
	/**
	 * Advances the raw linear phase by speed times elapsed milliseconds. With a speed of 0.004 per
	 * ms a full sweep takes 250 ms. The phase is clamped to [0,1] and the animation finishes at
	 * the bound. Only the eased value is pushed to the views, while the linear value is kept for
	 * the next tick.
	 */
	private EventListener tick = new EventListener(){
		@Override
		public void onEvent(Event event) {
			long ms = System.currentTimeMillis();
			long deltaMs = ms - myLastMs;
			myLastMs = ms;
			float phase = myMorphingAnimationPhase;
			boolean isFinished = false;
			phase += myMorphingAnimationSpeed * (float)deltaMs;
			if (myMorphingAnimationSpeed > 0)
			{
				if (phase > 1)
				{
					phase = 1;
					isFinished = true;
				}
			}
			else
			{
				if (phase < 0)
				{
					phase = 0;
					isFinished = true;
				}
			}
			myMorphingAnimationPhase = phase;
			
			phase = myMorphingAnimationInterpolator.getInterpolation(phase);
			setMorphingPhase(phase);
			if (isFinished)
			{
				finishMorphingAnimation();
			}			
			
		}
		
	};
	private boolean myIsTransparent = false;
	private float myMorphingPhase = 0;
	private boolean myModelMorphingAnimation = false;
	
	public InspectorFolderController(AppScreen host){
		myHost = host;
		
	}
	
	public InspectorFolder createView(Inspector inspector, TemperatureIndicator t){
		// Safe to call again, because a second call returns the existing folder without
		// registering listeners twice.
		if (myFolder != null) return myFolder;
		myMomentModel = myHost.getApp().getModel().getMomentModel();
		myInspector = inspector;
		myTemperatureIndicator = t;
		myFolder = new InspectorFolder(myInspector, myTemperatureIndicator);
		myFolder.init();
		myFolder.setHudReadConflict(myHost.getHudReadConflict());
		
		updateOpenState(true);
		
		myFolder.onAction.add(onAction);
		Options.geti().onChange.add(onOptionsChange);
		myHost.stage.onResize.add(onStageResize);
		
		myMomentModel.onChange.add(onMomentModelChange);
		myInspector.afterInit.add(afterInspectorInit);
		
		myAnimationTimer = new Timer(1L);
		
		return myFolder;
	}
	
	public void dispose(){
		if (myFolder == null){
			return;
		}
		// Stops the timer and settles any morph before unhooking listeners, so no tick runs
		// against a disposed folder.
		if (myIsMorphingAnimation) {
			stopMorphingAnimation();
		}
		if (myIsMorphing) {
			finishMorphing();
		}
		myMomentModel.onChange.remove(onMomentModelChange);
		Options.geti().onChange.remove(onOptionsChange);
		myHost.stage.onResize.remove(onStageResize);
		myInspector.afterInit.remove(afterInspectorInit);
		myFolder.onAction.remove(onAction);
		// The scroll listener exists only if afterInspectorInit has fired, so it is removed only
		// for an initialised inspector.
		if (myInspector.isInitialized()){
			myInspector.getSwipeController().onScrollX.remove(onContainerSwipeScroll);
		}
		myFolder.dispose();
		myFolder = null;
	}

	/**
	 * The folder should be open only with the full HUD and a visible inspector, and on phones also
	 * in portrait. The state is applied immediately only when forced (initial creation) or on a
	 * phone. Otherwise only the host is invalidated and re-applied.
	 */
	private void updateOpenState(boolean force){
		boolean isFullHud = OptionsUi.isFullHud();
		boolean isVisible = OptionsInspector.isVisible();
		Boolean isPortrait = myHost.stage.isPortraitOrientation();
		boolean isOpen = isFullHud && isVisible;
		if (DeviceProfile.isPhone){
			isOpen = isOpen && isPortrait;
		}
		if (myFolder.isOpen() == isOpen) return;
		if (force || DeviceProfile.isPhone){
			myFolder.setOpen(isOpen);
			setMorphingPhase(isOpen ? 1 : 0);
		}
		myHost.invalidate();
		myHost.apply();
	}
	
	public InspectorFolder getView(){
		return myFolder;
	}
	
	/**
	 * If an animation is running, it is stopped and the hand-driven phase continues from where it
	 * was. If nothing is morphing, a new morph starts.
	 */
	public void startManualMorphing(boolean isExpanding){
		if (myIsMorphing) {
			if (myIsMorphingAnimation) {
				stopMorphingAnimation();
			}
		}
		else{
			startMorphing(isExpanding);
		}
	}

	private void startMorphing(boolean isExpanding) {
		myIsMorphing = true;
		myIsExpanding = isExpanding;
		
		// Cleared so that transitions from an earlier morph never move views in a tablet morph.
		myTimeIndicatorTransition = null;
		myLiveButtonTransition = null;
		
		myFolder.startManualMorph(isExpanding);
		
		float dpiScale = myFolder.stage.getUiManager().dpiScale;
		if (DeviceProfile.isPhone) {
			TimeIndicator timeIndicator = myHost.getTimeIndicatorController().getView();
			myTimeIndicatorTransition = new CoordinateTransition(timeIndicator);
			myTimeIndicatorTransition.setStart(myHost.horizontalGap, timeIndicator.getY());
			// The time indicator slides from the left gap to fully off-screen on the left, 60 dp
			// beyond its own width.
			myTimeIndicatorTransition.setFinish(-timeIndicator.getWidth() - 60 * dpiScale, timeIndicator.getY());
			
			RsButton liveButton = myHost.getLiveButtonController().getView();
			if (liveButton != null && liveButton.isVisible()) {
				myLiveButtonTransition = new CoordinateTransition(liveButton);
				// The live button starts just below the time indicator, or in RTL below the
				// temperature indicator plus 30 dp. It finishes below the expanded inspector.
				float liveButtonStartY = timeIndicator.getY() + timeIndicator.getHeight() + myHost.horizontalGap;
				if(RsLocale.rtl){
					liveButtonStartY = myFolder.getY() + myTemperatureIndicator.getHeight() + myHost.horizontalGap + dpiScale * 30;
				}
				myLiveButtonTransition.setStart(liveButton.getX(), liveButtonStartY);
				Inspector inspectorView = myFolder.getFullView();
				myLiveButtonTransition.setFinish(liveButton.getX(), myFolder.getY() + inspectorView.getHeight() + myHost.horizontalGap);
			}
			
		}
	}
	
	public void setMorphingPhase(final float phase){
		myMorphingPhase = phase;
		myFolder.setMorphingPhase(phase);
		float transitionPhase;
		if (myTimeIndicatorTransition != null) {
			// The companion views move only in the middle of the morph. The phase is mapped by
			// (phase-0.2)*2 and clamped to [0,1], so a phase of 0.2 gives 0, 0.45 gives 0.5 and
			// 0.7 or more gives 1.
			transitionPhase = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
			myTimeIndicatorTransition.setPhase(transitionPhase);
		}
		if (myLiveButtonTransition != null) {
			transitionPhase = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
			myLiveButtonTransition.setPhase(transitionPhase);
		}
	}

	public float getMorphingPhase(){
		return myMorphingPhase;
	}	
	
	public void finishManualMorphing(){
		finishMorphing();
	}
	
	public void finishMorphing() {
		myIsMorphing = false;
		// The folder settles to whichever side of the halfway point the last phase reached.
		boolean isOpen = myMorphingPhase > 0.5f;
		myFolder.setOpen(isOpen);
		myFolder.finishManualMorph();
	}
	
	private Interpolator myMorphingAnimationInterpolator = new AccelerateDecelerateInterpolator();
	private boolean myIsMorphingAnimation = false;
	private float myMorphingAnimationPhase = 0;
	private float myMorphingAnimationSpeed = 0.004f;
	
	public void startMorphingAnimation(boolean expand) {
		// Only the sign of the speed changes, so calling this while an animation is running simply
		// reverses its direction.
		myMorphingAnimationSpeed = (expand ? 1 : -1) * Math.abs(myMorphingAnimationSpeed);
		if (!myIsMorphingAnimation) {
			myIsMorphingAnimation = true;
			if (!myIsMorphing) {
				startMorphing(expand);
				myMorphingAnimationPhase = expand ? 0 : 1;
			}
			else{
				// Continues from the phase of a morph already in progress, such as a hand drag,
				// instead of jumping to an end.
				myMorphingAnimationPhase = myMorphingPhase;
			}
			myAnimationTimer.onTick.add(tick);
			// Resets the tick clock so the first tick does not count time from before the start.
			myLastMs = System.currentTimeMillis();
			myAnimationTimer.start();
		}
		
	}
	
	private void stopMorphingAnimation() {
		if (!myIsMorphingAnimation) return;
		myAnimationTimer.stop();
		myAnimationTimer.onTick.remove(tick);
		myIsMorphingAnimation = false;
	}
	
	private void finishMorphingAnimation() {
		stopMorphingAnimation();
		finishMorphing();
		onMorphingAnimationFinish();
	}

	private void onMorphingAnimationFinish() {
		if (myModelMorphingAnimation) {
			myModelMorphingAnimation = false;
			boolean visible = myMorphingPhase > 0.5f;
			OptionsInspector.setVisible(visible);
		}
	}

	public boolean isMorphingAnimation() {
		return myIsMorphingAnimation;
	}
	
	public Inspector getInspector(){
		return myInspector;
	}

	public TemperatureIndicator getTemperatureIndicator() {
		return myTemperatureIndicator;
	}
	
	public boolean isMorphing(){
		return myIsMorphing;
	}
	
	
}
