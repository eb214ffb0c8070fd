/*
 * Reads the default display's metrics through the activity's window manager into a new
 * DisplayMetrics on each call.
 */
package yo.skyeraser.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceUtils {
	/** The display size in pixels as {width, height}. */
	public static int[] getDisplaySize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[]{dm.widthPixels, dm.heightPixels};
	}
}
