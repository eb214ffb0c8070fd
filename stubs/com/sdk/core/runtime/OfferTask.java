// Stand-in for the redeem-code SDK's task that hands an offer to the app.
package com.sdk.core.runtime;

import com.sdk.core.Offer;

public interface OfferTask extends Runnable {
	Offer getOffer();
}
