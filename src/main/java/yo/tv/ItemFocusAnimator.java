/*
 * Animates a view between an unfocused and a focused look through a single focus level from 0 to
 * 1. The level sets the scale from 1 up to selectScale and, when animateAlpha is on, the alpha
 * from unselectAlpha up to 1. animateFocus either applies the target level at once or records a
 * start and a delta and runs a TimeAnimator. Each tick of that animator calls onTimeUpdate, which
 * eases the elapsed fraction of the duration. The animated alpha runs separately on the view's
 * property animator.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ItemFocusAnimator implements TimeAnimator.TimeListener {
	private final TimeAnimator myAnimator;

	private final Interpolator myInterpolator;

	private float myScaleDiff;
	private float myFocusLevelStart;
	private float myFocusLevelDelta;

	private final View myView;
	public boolean animateAlpha = false;
	public float unselectAlpha = 0.8f;
	private ViewPropertyAnimator myAlphaAnimator;

	private float myFocusLevel = 0f;
	private final int myDuration;

	public ItemFocusAnimator(View view, float selectScale, int duration) {
		myView = view;
		myDuration = duration;
		myInterpolator = new AccelerateDecelerateInterpolator();
		myAnimator = new TimeAnimator();
		// Stored as a difference so scale grows linearly with the level: selectScale 1.2 at level
		// 0.5 gives 1.1.
		myScaleDiff = selectScale - 1;

		myAnimator.setTimeListener(this);
	}

	public void setFocusLevel(float level) {
		myFocusLevel = level;
		float scale = 1 + myScaleDiff * level;
		myView.setScaleX(scale);
		myView.setScaleY(scale);
		if (animateAlpha) {
			float alpha =  unselectAlpha + (1 - unselectAlpha) * level;
			myView.setAlpha(alpha);
		}
	}

	public float getFocusLevel() {
		return myFocusLevel;
	}

	private void endAnimation() {
		myAnimator.end();
	}

	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		float fraction = 1f;
		// Once elapsed time reaches the duration, the fraction stays 1, so the last tick lands
		// exactly on the target. For a 120 ms run, 60 ms gives 0.5, and easing keeps that at 0.5.
		if (totalTime >= myDuration) {
			myAnimator.end();
		} else {
			fraction = (float) ((double) totalTime / myDuration);
		}
		if (myInterpolator != null) {
			fraction = myInterpolator.getInterpolation(fraction);
		}
		setFocusLevel(myFocusLevelStart + fraction * myFocusLevelDelta);
	}

	public void animateFocus(boolean focus, boolean immediate) {
		// Stops any running scale animation first, so the new start and delta replace the old
		// ones; the level stays wherever it was interrupted.
		endAnimation();
		final float focusLevel = focus ? 1 : 0;
		float alpha = unselectAlpha + (1 - unselectAlpha) * focusLevel;
		if (myAlphaAnimator != null) {
			myAlphaAnimator.cancel();
		}
		if (immediate) {
			setFocusLevel(focusLevel);
			if (animateAlpha) {
				myView.setAlpha(alpha);
			}
		} else if (myFocusLevel != focusLevel) {
			// Starts from the current level: a run interrupted at 0.4 and now heading to 0 gets a
			// delta of -0.4.
			myFocusLevelStart = myFocusLevel;
			myFocusLevelDelta = focusLevel - myFocusLevelStart;
			myAnimator.start();
			if (animateAlpha) {
				myAlphaAnimator = myView.animate();
				myAlphaAnimator.alpha(alpha);
				// Clears the reference when the fade ends, so a later call has nothing to cancel.
				myAlphaAnimator.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						myAlphaAnimator = null;
					}
				});
			}
		}
	}
}
