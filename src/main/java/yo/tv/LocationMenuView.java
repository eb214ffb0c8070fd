/*
 * Relative layout holding the menu buttons, which it finds by id once inflation finishes, and
 * giving them the NavigationFragment of its parent NavigationView.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
	public LocationMenuButton deleteButton;
	public LocationMenuButton deleteBetaButton;
	public LocationMenuButton upButton;
	public LocationMenuButton downButton;

	public LocationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These fields stay null until inflation finishes.
		deleteBetaButton = (LocationMenuButton)findViewById(R.id.delete_beta_button);
		upButton = (LocationMenuButton)findViewById(R.id.up_button);
		downButton = (LocationMenuButton)findViewById(R.id.down_button);
		deleteButton = (LocationMenuButton)findViewById(R.id.delete_button);
	}

	public NavigationFragment getNavigationFragment() {
		// Assumes the parent is a NavigationView.
		return ((NavigationView)getParent()).fragment;
	}

}
