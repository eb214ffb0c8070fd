// Stand-in for the redeem-code SDK's unlocked resource.
package com.sdk.core;

public final class Resource {
	public final String reference;
	public final String bundleReference;
	public final int value;

	public Resource(String reference, String bundleReference, int value) {
		this.reference = reference;
		this.bundleReference = bundleReference;
		this.value = value;
	}
}
