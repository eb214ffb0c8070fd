/*
 * A lazily created singleton that reads the platform's navigation_bar_height dimen once, in
 * pixels. The height is 0 only when that resource is missing, and it is never refreshed after
 * construction.
 */
package rs.lib.android;

import android.content.res.Resources;

/**
 * Size of the system navigation (launch) bar at the bottom of a portrait screen; 0 when there is none.
 */
public class LaunchBarSizeDetector {
	private static LaunchBarSizeDetector ourInstance;
	private int myPortraitHeight;

	public static LaunchBarSizeDetector geti() {
		if (ourInstance == null) ourInstance = new LaunchBarSizeDetector();
		return ourInstance;
	}

	private LaunchBarSizeDetector() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		myPortraitHeight = id != 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public int getPortraitHeight() {
		return myPortraitHeight;
	}
}
