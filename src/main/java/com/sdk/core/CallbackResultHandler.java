/*
 * Handles a callback request's outcome: on success each returned offer is added to the shared
 * ContentHub one at a time, while a failure is only logged.
 */
package com.sdk.core;

import com.sdk.core.CallbackWebservice.CallbackListener;
import com.sdk.core.CallbackWebservice.CallbackResult;
import com.sdk.core.common.Logger;

class CallbackResultHandler implements CallbackListener {
	@Override
	public void onSuccess(CallbackResult status) {
		for (Offer offer : status.contents) {
			ContentHub.instance.addOffer(offer);
		}
	}

	@Override
	public void onFailure(RedeemError error) {
		Logger.error("Error on callback WS : " + error.toString());
	}

}
