// Stand-in for the redeem-code SDK's runtime: results reach the app on its main thread.
package com.sdk.core.runtime;

import android.os.Handler;
import android.os.Looper;

public final class RuntimeManager {
	private final Handler myHandler = new Handler(Looper.getMainLooper());

	/** False when the main looper no longer takes work. */
	public boolean post(Runnable task) {
		return myHandler.post(task);
	}
}
