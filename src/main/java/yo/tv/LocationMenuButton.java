/*
 * Image button in the location menu that fades and scales with focus. Hidden fades it to alpha 0;
 * unfocused gives alpha 0.3 and normal size; focused gives full alpha and 1.2 scale over 120 ms.
 * reflectState chooses among these each time focus or the hidden state changes.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {

	private boolean myIsHidden = false;
	public static final float UNSELECTED_ALPHA = 0.3f;
	private final ItemFocusAnimator myFocusAnimator;

	public LocationMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		myFocusAnimator = new ItemFocusAnimator(this, 1.2f, 120);
		// Starts in the unfocused size at once, without animating.
		myFocusAnimator.animateFocus(false, true);
		reflectState();
	}

	@Override
	public View focusSearch(int direction) {
		// Left from any button except delete jumps to the selected location row.
		if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button) {
			NavigationFragment fragment = getMenuView().getNavigationFragment();
			return fragment.getSelectedLocationView();
		}
		return super.focusSearch(direction);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		reflectState();
	}

	private LocationMenuView getMenuView() {
		// Assumes the parent is a LocationMenuView.
		return (LocationMenuView)getParent();
	}

	public void setHidden(boolean hidden) {
		if (myIsHidden != hidden) {
			myIsHidden = hidden;
			reflectState();
		}
	}

	private void reflectState() {
		if (myIsHidden) {
			// Hiding changes only alpha and keeps the current scale.
			animate().alpha(0);
		} else if (!isFocused()) {
			animate().alpha(UNSELECTED_ALPHA);
			myFocusAnimator.animateFocus(false, false);
		} else {
			animate().alpha(1);
			myFocusAnimator.animateFocus(true, false);
		}
	}
}
