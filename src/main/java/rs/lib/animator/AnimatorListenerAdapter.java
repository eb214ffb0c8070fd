/*
 * Declared abstract though every method has an empty body, so it can only be used through a
 * subclass, typically an anonymous one.
 */
package rs.lib.animator;

/**
 * An Animator.AnimatorListener whose methods do nothing; override the ones needed.
 */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
