// Stand-in for the redeem-code SDK's offer (shrunk `m`: `c()` = getFeatures).
package com.sdk.core;

import com.b.a.request.response.OfferToken;

import java.util.List;

public final class Offer {
	private final OfferToken myToken;
	private final List<Feature> myFeatures;
	private final List<Resource> myResources;
	private final List<String> myBundleReferences;

	public Offer(OfferToken token, List<Feature> features, List<Resource> resources, List<String> bundleReferences) {
		myToken = token;
		myFeatures = features;
		myResources = resources;
		myBundleReferences = bundleReferences;
	}

	public List<Feature> getFeatures() {
		return myFeatures;
	}
}
