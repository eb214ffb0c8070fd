// Stand-in for the redeem-code SDK's utility logger.
package com.sdk.core.util;

import android.util.Log;

public final class Logger {
	public static void error(String msg, Exception e) {
		Log.e("sdk", msg, e);
	}
}
