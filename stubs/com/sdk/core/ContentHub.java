// Stand-in for the redeem-code SDK's store of offers that no listener took.
package com.sdk.core;

import java.util.ArrayList;
import java.util.List;

final class ContentHub {
	static final ContentHub instance = new ContentHub();

	private final List<Offer> myOffers = new ArrayList<>();

	synchronized void addOffer(Offer offer) {
		myOffers.add(offer);
	}
}
