/*
 * Static helpers for window chrome: popup elevation and the full-screen flags.
 */
package rs.lib.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class RsUiUtil {
	/**
	 * Elevation in dp; ignored before Lollipop, where popups have no elevation.
	 */
	public static void setElevation(PopupWindow popup, float dp) {
		if (Build.VERSION.SDK_INT < 21) return;
		// Density converts dp to pixels, e.g. 4 dp at density 2 gives 8 px.
		popup.setElevation(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Hides the status bar; the given root view keeps its layout stable under it.
	 */
	public static void enterFullScreen(Activity activity, View root) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// LAYOUT_STABLE keeps the view's insets as if the bar were shown, so the content does not
		// jump when the bar hides.
		if (root != null) root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
}
