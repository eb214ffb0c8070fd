// Stand-in for the redeem-code SDK's answer status (also named com.b.a.a.ResponseStatus).
package com.sdk.core.common;

public enum ResponseStatus {
	SUCCESS, ERROR, INVALID, CONDITIONAL;

	/** Null for an unknown status. */
	public static ResponseStatus fromString(String value) {
		for (ResponseStatus s : values()) {
			if (s.name().equalsIgnoreCase(value)) return s;
		}
		return null;
	}
}
