/*
 * Ties the label's look to its selected state through one ItemFocusAnimator, made in the
 * constructor with alpha animation on, so the label fades as well as changes size. Each later
 * setSelected call animates towards the new state, starting from the unselected look set in the
 * constructor.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Location label that grows and brightens while selected (the focused row) and shrinks and dims
 * back when not.
 */
public class LocationNavigationTextView extends TextView {
	private final ItemFocusAnimator myFocusAnimator;

	public LocationNavigationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myFocusAnimator = new ItemFocusAnimator(this, 1.1f, 150);
		myFocusAnimator.animateAlpha = true;
		myFocusAnimator.animateFocus(false, true);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// the super constructor may set the state before the animator exists
		if (myFocusAnimator != null) myFocusAnimator.animateFocus(selected, false);
	}
}
