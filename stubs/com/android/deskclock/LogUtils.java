package com.android.deskclock;

import android.util.Log;

/**
 * Stand-in for the deskclock library's LogUtils (not available): error logging only.
 */
public class LogUtils {
	private static final String TAG = "AlarmClock";

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
