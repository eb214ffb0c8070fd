// Stand-in for the redeem-code SDK's logger.
package com.sdk.core.common;

import android.util.Log;

public final class Logger {
	private static final String TAG = "sdk";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void error(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}
