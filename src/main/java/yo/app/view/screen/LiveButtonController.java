/*
 * Controls a "LIVE" button that is shown only while the app's moment is not live and no live
 * transition is pending, and hides it otherwise. Each change of the moment model runs
 * updateLiveButton, which works out the wanted visibility and moves the button between the x
 * positions set by setVisibleX and setInvisibleX through one shared x animator. Pressing the
 * button stops the stage touch drag and asks the moment controller to go live. The button is built
 * by createView, or lazily on the first show, and dispose must be called to detach the listeners
 * added in the constructor.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

public class LiveButtonController {
	private AppScreen myHost;
	private boolean myIsVisible;
	private RsButton myView;
	private int myVisibleX = 0;
	private int myInvisibleX = 0;
	/**
	 * Starts as NaN so the first setTargetX call never matches it and always runs, since NaN
	 * compares unequal to every value.
	 */
	private float myTargetX = Float.NaN;
	private ObjectAnimator myXAnimator;
	/**
	 * Holds a setInteractive value given before the button exists, so that createView can apply
	 * it.
	 */
	private boolean myInitInteractive = true;
	
	public LiveButtonController(AppScreen host) {
		myHost = host;
		myHost.getApp().getModel().getMomentModel().moment.onChange.add(onModelMomentChange);
		myHost.getApp().getMomentController().onLiveTransitionStateChange.add(onLiveTransitionStateChange);
		if(D.debug) RsLocale.onChange.add(onLocaleChange);
	}
	
	public void dispose() {
		// The moment onChange listener added in the constructor is removed here.
		myHost.getApp().getModel().getMomentModel().moment.onChange.remove(onModelMomentChange);
		myHost.getApp().getMomentController().onLiveTransitionStateChange.remove(onLiveTransitionStateChange);
		if(D.debug) RsLocale.onChange.remove(onLocaleChange);
	}
	
	private final EventListener onLiveTransitionStateChange = new EventListener() {
		public void onEvent(rs.lib.event.Event event) {
		}};
		
	private EventListener onModelMomentChange = new EventListener() {
			public void onEvent(rs.lib.event.Event event) {
				updateLiveButton();
			}};
	private  EventListener onLocaleChange = new EventListener() {
		public void onEvent(rs.lib.event.Event event) {
			// The label update is queued on the host's thread controller, so the text is not
			// changed on whichever thread raised the locale event.
			myHost.getThreadController().queueEvent(new Runnable() {
				public void run() {
					updateButtonText();
				}});
		}};
	
	private EventListener onLiveAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myHost.getApp().getView().screen.getStageTouchController().stop();
			myHost.getApp().getMomentController().goLive();
			// On TV, focus moves to the forecast panel view, but only when the button itself held
			// it.
			if (DeviceProfile.isTv) {
				if (myView.isFocused()) {
					myHost.getForecastPanelController().getView().setFocused(true);
				}
			}
		}
	};
	
	public RsButton createView() {
		RsButton b = new RsButton();
		myView = b;
		// The button starts hidden; the animator listener makes it visible when a slide starts.
		myView.setVisible(false);
		b.name = "yo-live-button";
		b.touchTransparent = true;
		b.init();
		b.setHudReadConflict(myHost.getHudReadConflict());
		b.onAction.add(onLiveAction);
		b.setInteractive(myInitInteractive);
		b.getLabel().setText(RsLocale.get("LIVE"));
		return b;
	}
	
	private void updateButtonText() {
		getView().getLabel().setText(RsLocale.get("LIVE"));
		getView().invalidate();
	}
	
	private void updateLiveButton()
	{
		// The button should show only when both hold: the moment is not live and no live
		// transition is pending.
		boolean isVisible = !myHost.getApp().getModel().getMomentModel().moment.isLive()
				&& !myHost.getApp().getMomentController().isLiveTransitionPending();
		// Acts only when the wanted visibility differs from the stored one, so repeated moment
		// events with the same result cost nothing.
		if (myIsVisible != isVisible) {
			myIsVisible = isVisible;
			myHost.invalidate();
			if (myIsVisible) {
				if (myView == null) {
					createView();
				}
				myView.setFocusable(true);
				// Slides in only once the button has a parent; hiding retargets whether or not it
				// is attached.
				if (myView.parent != null) {
					setTargetX(myVisibleX);
				}
			} else {
				if (myView != null) {
					myView.setFocusable(false);
					setTargetX(myInvisibleX);
				}
			}
		}
	}
	
	public boolean isVisible()
	{
		return myIsVisible;
	}

	private void setTargetX(float value) {
		// Same target, no work. This also keeps a running animation from being restarted toward
		// the same x.
		if (myTargetX == value) return;
		myTargetX = value;
		// The first call only builds the 500 ms animator and places the button at the target,
		// without animating. Later calls animate from the current x, so a button shown at x 20 and
		// then hidden with invisible x -100 slides to -100.
		if (myXAnimator == null) {
			ObjectAnimator a = ObjectAnimator.ofFloat(myView, "x");
			a.setDuration(500);
			myXAnimator = a;
			myView.setX(value);
			myXAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					myView.setVisible(true);
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// At the end the button is hidden only if it is meant to be invisible, so it
					// stays drawn for the whole slide-out.
					myView.setVisible(myIsVisible);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			
		} else {
			myXAnimator.setFloatValues(value);
			// A running slide is cancelled and restarted from where it is toward the new target.
			if (myXAnimator.isRunning()) myXAnimator.cancel();
			myXAnimator.start();
		}
	}

	public RsButton getView() {
		return myView;
	}

	public void setInteractive(boolean value) {
		if (myView == null) {
			myInitInteractive = value;
		} else {
			myView.setInteractive(value);
		}
	}

	/**
	 * A new position moves the button only if it is currently visible; otherwise the value waits
	 * for the next show.
	 */
	public void setVisibleX(int value) {
		if (myVisibleX != value) {
			myVisibleX = value;
			if (myIsVisible) {
				setTargetX(value);
			}
		}
	}

	public void setInvisibleX(int value) {
		if (myInvisibleX != value) {
			myInvisibleX = value;
			if (!myIsVisible) {
				setTargetX(value);
			}
		}
	}
}
