/*
 * Lets one listener override focus search for the whole column. A non-null view from the listener
 * wins; otherwise LinearLayout's own search runs. Setting a listener replaces the previous one,
 * and null turns the override off.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The column of the navigation panel (search orb, location list, settings); its owner may answer
 * focus searches first, a null answer falls back to the default search.
 */
public class NavigationContentLayout extends LinearLayout {
	private OnFocusSearchListener myListener;

	public NavigationContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFocusSearchListener(OnFocusSearchListener listener) {
		myListener = listener;
	}

	@Override
	public View focusSearch(View focused, int direction) {
		if (myListener != null) {
			View result = myListener.onFocusSearch(focused, direction);
			if (result != null) return result;
		}
		return super.focusSearch(focused, direction);
	}

	public interface OnFocusSearchListener {
		View onFocusSearch(View focused, int direction);
	}
}
