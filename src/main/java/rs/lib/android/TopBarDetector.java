/*
 * A lazily created singleton that reads the platform's status_bar_height dimen once. have is true
 * exactly when that height is positive, and both public fields keep the values read unless a
 * caller changes them.
 */
package rs.lib.android;

import android.content.res.Resources;

/**
 * Tells whether the system draws a status bar over the top of the screen.
 */
public class TopBarDetector {
	private static TopBarDetector ourInstance;
	public boolean have;
	public int height;

	public static TopBarDetector geti() {
		if (ourInstance == null) ourInstance = new TopBarDetector();
		return ourInstance;
	}

	private TopBarDetector() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		height = id != 0 ? res.getDimensionPixelSize(id) : 0;
		have = height > 0;
	}
}
