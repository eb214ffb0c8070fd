// Stand-in for the redeem-code SDK's entry class (shrunk `b_2`, its nested `a_2` = Unlock). The licence
// server it talks to is not here: every redeem or restore is refused (see BaseWebservice); no key, no network.
package com.sdk.core;

import android.content.Context;

import com.sdk.core.common.WebserviceQueue;
import com.sdk.core.runtime.RuntimeManager;

public final class Sdk {
	static final RuntimeManager RUNTIME = new RuntimeManager();

	/** The SDK keeps the application it runs in; callers never hand it a context. */
	static Context context() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("No application", e);
		}
	}

	public static final class Unlock {
		public static void redeemCode(String code, RedeemCodeListener listener) {
			Context context = context();
			try {
				WebserviceQueue.get(context).add(new UnlockCodeWebservice(context, code, new UnlockCodeHandler(RUNTIME, code, listener)));
			} catch (java.net.MalformedURLException e) {
				listener.onRedeemCodeFailed(code, RedeemError.UNEXPECTED_ERROR, null);
			}
		}

		/** The licence server refuses a restore as it refuses any call without an API key. */
		public static void restore(final RestoreListener listener) {
			RUNTIME.post(new Runnable() {
				@Override
				public void run() {
					listener.onRestoreFailed(RedeemError.INVALID_API_KEY);
				}
			});
		}
	}
}
