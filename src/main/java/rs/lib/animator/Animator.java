/*
 * Subclasses drive the life cycle and call the protected notify methods, while the listeners are
 * kept here in the order they were added. Starting, cancelling, running state, duration and
 * interpolator are all left to subclasses.
 */
package rs.lib.animator;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

/**
 * Base of the animators: listeners and the start/cancel life cycle, as Android's animators.
 */
public abstract class Animator {

	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}

	private ArrayList<AnimatorListener> myListeners = new ArrayList<AnimatorListener>();

	public abstract void start();

	/**
	 * Stops a running animation where it is; listeners get onAnimationCancel, then onAnimationEnd.
	 */
	public abstract void cancel();

	public abstract boolean isRunning();

	public abstract Animator setDuration(long duration);

	public abstract void setInterpolator(TimeInterpolator interpolator);

	public void addListener(AnimatorListener listener) {
		// Adding the same listener twice keeps a single entry, so it is called once per event.
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public void removeListener(AnimatorListener listener) {
		myListeners.remove(listener);
	}

	protected void notifyStart() {
		// Iterating over a copy lets a listener add or remove listeners, itself included, during a
		// callback without a ConcurrentModificationException. Such changes take effect from the
		// next notification.
		for (AnimatorListener l : new ArrayList<AnimatorListener>(myListeners)) l.onAnimationStart(this);
	}

	protected void notifyEnd() {
		for (AnimatorListener l : new ArrayList<AnimatorListener>(myListeners)) l.onAnimationEnd(this);
	}

	protected void notifyCancel() {
		for (AnimatorListener l : new ArrayList<AnimatorListener>(myListeners)) l.onAnimationCancel(this);
	}
}
