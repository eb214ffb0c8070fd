/*
 * A plain FrameLayout carrying a public fragment field, which stays null until the owner sets it.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the navigation panel; the location menu floats over the list inside it and reaches
 * the panel's fragment through it.
 */
public class NavigationView extends FrameLayout {
	public NavigationFragment fragment;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
