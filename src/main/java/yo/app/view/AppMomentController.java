/*
 * Moves the model's current moment in local time, either at once or through a 350 ms animation of
 * its localTimeMs property, and handles returning to live time. A time set instantly that is
 * earlier than now makes the moment live instead. goLive marks a live transition as pending and
 * animates to now. When the animation ends, the moment goes live, the flag clears and
 * onLiveTransitionStateChange fires, as it did when the transition began.
 */
package yo.app.view;

import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsAndroidUtil;

import yo.app.App;

public class AppMomentController {
	private App myApp;
	private ObjectAnimator myLocalTimeMsAnimator;
	private Animator.AnimatorListener localTimeMsAnimatorListener = new AnimatorListenerAdapter() {
		public void onAnimationEnd(Animator animator) {
			Moment m = AppMomentController.this.myApp.getModel().getMomentModel().moment;
			long nowMs = TimeUtil.createLocalTime(m.getTimeZone()).getTime();
			// Also goes live when the animation ended at a time now in the past, such as a target
			// that local time has since passed.
			if (AppMomentController.this.myIsLiveTransitionPending) {
				m.goLive();
			} else if (m.getLocalTimeMs() < nowMs) {
				m.goLive();
			}
			AppMomentController.this.myIsLiveTransitionPending = false;
			AppMomentController.this.onLiveTransitionStateChange.dispatch(null);
		}
	};
	public Signal onLiveTransitionStateChange = new Signal();
	private boolean myIsLiveTransitionPending = false;

	public AppMomentController(App app) {
		this.myApp = app;
		this.myLocalTimeMsAnimator = ObjectAnimator.ofFloat(this.myApp.getModel().getMomentModel().moment, "localTimeMs");
		this.myLocalTimeMsAnimator.setInterpolator(RsAndroidUtil.createDefaultInterpolator(app.getContext()));
		this.myLocalTimeMsAnimator.addListener(this.localTimeMsAnimatorListener);
	}

	public void dispose() {
		this.myLocalTimeMsAnimator.cancel();
		this.myLocalTimeMsAnimator.removeListener(this.localTimeMsAnimatorListener);
	}

	public void setInstantMoment(Moment moment) {
		if(moment.isLive()) {
			this.myApp.getModel().getMomentModel().moment.goLive();
		} else {
			this.setInstantLocalTimeMs(moment.getLocalTimeMs());
		}

	}

	public void setTargetMoment(Moment moment) {
		this.setTargetLocalTimeMs(moment.getLocalTimeMs());
	}

	public void setInstantLocalTimeMs(long localTime) {
		this.myLocalTimeMsAnimator.cancel();
		Moment m = this.myApp.getModel().getMomentModel().moment;
		long nowMs = TimeUtil.createLocalTime(m.getTimeZone()).getTime();
		// Past times are not held: anything before now switches the moment to live.
		if(localTime < nowMs) {
			m.goLive();
		} else {
			m.setLocalTimeMs(localTime);
		}

	}

	public void goLive() {
		Moment m = this.myApp.getModel().getMomentModel().moment;
		if(!m.isLive()) {
			this.onLiveTransitionStateChange.dispatch(null);
			this.myIsLiveTransitionPending = true;
			long nowMs = TimeUtil.createLocalTime(m.getTimeZone()).getTime();
			this.setTargetLocalTimeMs(nowMs);
		}
	}

	public void setTargetLocalTimeMs(long targetLocalTimeMs) {
		if (this.myLocalTimeMsAnimator.isRunning()) {
			this.myLocalTimeMsAnimator.cancel();
		}

		Moment m = this.myApp.getModel().getMomentModel().moment;
		long max = 3600000L;
		// Whole hours between target and current time. Integer division truncates toward zero, so
		// 59 minutes gives 0 and an instant jump, not an animation.
		long dt = (targetLocalTimeMs - m.getLocalTimeMs()) / max;
		if(Math.abs(dt)<1) {
			if (this.myIsLiveTransitionPending) {
				m.goLive();
				this.myIsLiveTransitionPending = false;
			} else {
				this.setInstantLocalTimeMs(targetLocalTimeMs);
			}

		} else {
			// jump to 12 hours before the target so the animation stays short
			if(Math.abs(dt)>12) {
				// Example: a target 30 hours earlier gives dt = -30, so the moment is set to 12
				// hours after the target and then animates back 12 hours in 350 ms.
				long t = dt < 0L?-12L:12L;
				this.setInstantLocalTimeMs(targetLocalTimeMs - t * max);
			}

			this.myLocalTimeMsAnimator.setLongValues(targetLocalTimeMs);
			this.myLocalTimeMsAnimator.setDuration(350L);
			this.myLocalTimeMsAnimator.start();
		}

	}

	public boolean isLiveTransitionPending() {
		return this.myIsLiveTransitionPending;
	}
}
