/*
 * Relays an unlock-code result to a RedeemCodeListener through the RuntimeManager, tagging each
 * callback with the code given at construction. All three constructor arguments are required.
 * Success is posted as an OfferTask that exposes the offer, and failure as a plain Runnable
 * carrying the error and Infos.
 */
package com.sdk.core;

import com.sdk.core.UnlockCodeWebservice.UnlockCodeListener;
import com.sdk.core.UnlockCodeWebservice.UnlockCodeResult;
import com.sdk.core.common.Logger;
import com.sdk.core.runtime.OfferTask;
import com.sdk.core.runtime.RuntimeManager;

class UnlockCodeHandler implements UnlockCodeListener {

	private RuntimeManager runtimeManager;
	private RedeemCodeListener listener;
	private String code;

	protected UnlockCodeHandler(RuntimeManager runtimeManager, String code, RedeemCodeListener listener) {
		if (runtimeManager == null) {
			throw new NullPointerException("runtimeManager==null");
		}
		if(code == null) {
			throw new NullPointerException("code==null");
		}
		if(listener == null) {
			throw new NullPointerException("listener==null");
		}
		this.runtimeManager = runtimeManager;
		this.code = code;
		this.listener = listener;
	}

	@Override
	public void onSuccess(final UnlockCodeResult status) {
		// A false result from post is only logged; no failure callback is posted in its place.
		if (!runtimeManager.post(new OfferTask() {
			@Override
			public void run() {
				listener.onRedeemCodeSuccess(code, status.contents);
			}

			@Override
			public Offer getOffer() {
				return status.contents;
			}
		})) {
			Logger.debug("Unlock WS response send fail");
		}
	}

	@Override
	public void onFailure(final RedeemError error, final Infos infos) {
		runtimeManager.post(new Runnable() {

			@Override
			public void run() {
				listener.onRedeemCodeFailed(code, error, infos);
			}
		});
	}
}
