/*
 * Keeps device screen facts in static fields that the rest of the program reads directly.
 * init(Context) fills them from the display metrics, the touch slop, the UI mode and the
 * configuration. It also keeps the default Display for the size getters, so it must run before
 * getDisplayWidth, getDisplayHeight or the size-range methods, because ourDisplay is null until
 * then. Before init the fields hold mdpi defaults: density 1 and dpi 160.
 */
package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Screen facts of the device, read once by init(). UI dpi ids index UI_DPI_NAMES; id 1 is the
 * base size (scale 1).
 */
public class DeviceProfile {
	public static final String[] UI_DPI_NAMES = new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
	private static final float[] UI_DPI_SCALES = new float[] {0.75f, 1, 1.5f, 2, 3};

	public static boolean isTv;
	public static boolean isTablet;
	public static boolean isPhone;
	public static float density = 1;
	public static float dpi = 160;
	/**
	 * In pixels, taken from the platform's scaled touch slop once init runs.
	 */
	public static int dragThreshold = 8;
	/**
	 * Neither init nor suggestUiDpiId sets this; callers store the chosen id here.
	 */
	public static int uiDpiId = 1;

	private static Display ourDisplay;

	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		dpi = dm.densityDpi;
		dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		// After init exactly one of isTv, isTablet and isPhone is true. TV wins first, then a
		// smallest width of 600 dp or more counts as a tablet.
		isTablet = !isTv && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		isPhone = !isTv && !isTablet;
		ourDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * The largest dpi id whose scale does not exceed the screen density.
	 */
	public static int suggestUiDpiId() {
		int result = 0;
		// The scales rise, so the last one not above density wins: density 2.625 gives 3 (xhdpi).
		// Because the loop starts at 1, id 0 (ldpi) is returned only for densities below 1.
		for (int i = 1; i < UI_DPI_SCALES.length; i++) {
			if (UI_DPI_SCALES[i] <= density) result = i;
		}
		return result;
	}

	public static float getScaleForDpiId(int dpiId) {
		// Ids outside 0..4 throw ArrayIndexOutOfBoundsException.
		return UI_DPI_SCALES[dpiId];
	}

	public static int getDisplayWidth() {
		// The size is read again on each call, so it follows rotation. getRealSize does not
		// subtract the system bars.
		return getRealSize().x;
	}

	public static int getDisplayHeight() {
		return getRealSize().y;
	}

	public static Point getSmallestScreenSize() {
		Point smallest = new Point();
		ourDisplay.getCurrentSizeRange(smallest, new Point());
		return smallest;
	}

	public static Point getLargestScreenSize() {
		Point largest = new Point();
		ourDisplay.getCurrentSizeRange(new Point(), largest);
		return largest;
	}

	private static Point getRealSize() {
		Point p = new Point();
		ourDisplay.getRealSize(p);
		return p;
	}
}
