// Stand-in for Google Play services analytics' GoogleAnalytics (not served): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics ourInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (ourInstance == null) ourInstance = new GoogleAnalytics();
		return ourInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
