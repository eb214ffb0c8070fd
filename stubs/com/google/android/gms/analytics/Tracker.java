// Stand-in for Google Play services analytics' Tracker (not served): hits are dropped, nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private String myScreenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		myScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
	}
}
