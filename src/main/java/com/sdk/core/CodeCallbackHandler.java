/*
 * Forwards a code callback's outcome to the RuntimeManager instead of handling it on the calling
 * thread. A successful offer is wrapped in an OfferTask that hands it to the UrlCodeListener, or
 * to the shared ContentHub when no listener was given. Failures reach the listener only if one
 * exists.
 */
package com.sdk.core;

import com.sdk.core.CodeCallbackWebservice.CodeCallbackListener;
import com.sdk.core.CodeCallbackWebservice.CodeCallbackResult;
import com.sdk.core.common.Logger;
import com.sdk.core.runtime.OfferTask;
import com.sdk.core.runtime.RuntimeManager;

class CodeCallbackHandler implements CodeCallbackListener {

	private RuntimeManager runtimeManager;
	private UrlCodeListener listener;

	protected CodeCallbackHandler(RuntimeManager runtimeManager, UrlCodeListener listener) {
		if (runtimeManager == null) {
			throw new NullPointerException("runtimeManager==null");
		}
		this.runtimeManager = runtimeManager;
		this.listener = listener;
	}

	@Override
	public void onSuccess(final CodeCallbackResult status) {
		final CodeCallbackHandler callbackHandler = this;
		// A false result from post is only logged here, and nothing retries the task.
		if (!runtimeManager.post(new OfferTask() {
			@Override
			public void run() {
				if(callbackHandler.listener != null) { // Let's send the task to the listener
					callbackHandler.listener.onURLCodeSuccess(status.code, status.contents);
				} else { // No listener, let's put it in content hub
					ContentHub.instance.addOffer(status.contents);
				}
			}

			@Override
			public Offer getOffer() {
				return status.contents;
			}
		})) {
			Logger.debug("urlSchemeCodeCallbackUnlockFeature send fail");
		}
	}

	@Override
	public void onFailure(final String code, final RedeemError error, final Infos infos) {
		runtimeManager.post(new Runnable() {

			@Override
			public void run() {
				if(listener != null) {
					listener.onURLCodeFailed(code, error, infos);
				}
			}
		});
	}
}
