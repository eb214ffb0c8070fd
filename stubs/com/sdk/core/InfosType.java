// Stand-in for the redeem-code SDK's kinds of failure details; the licence server sends none here.
package com.sdk.core;

public enum InfosType {
	;

	/** Null for a name that is not a known type. */
	public static InfosType fromString(String name) {
		for (InfosType t : values()) {
			if (t.name().equalsIgnoreCase(name)) return t;
		}
		return null;
	}
}
