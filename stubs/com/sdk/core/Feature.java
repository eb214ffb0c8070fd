// Stand-in for the redeem-code SDK's unlocked feature (shrunk `k`: `b()` = getReference, `a()` = getValue).
package com.sdk.core;

public final class Feature {
	private final String myReference;
	private final String myBundleReference;
	private final String myValue;
	private final long myTtl;

	public Feature(String reference, String bundleReference, String value, long ttl) {
		myReference = reference;
		myBundleReference = bundleReference;
		myValue = value;
		myTtl = ttl;
	}

	public String getReference() {
		return myReference;
	}

	public String getValue() {
		return myValue;
	}
}
