// Stand-in for the redeem-code SDK's unlock condition (also named com.b.a.a.Condition).
package com.sdk.core.common;

public final class Condition {
	public final ConditionType type;
	public final String name;

	public Condition(ConditionType type, String name) {
		this.type = type;
		this.name = name;
	}

	public enum ConditionType {
		;

		/** Null for a type this SDK does not know. */
		public static ConditionType fromString(String value) {
			for (ConditionType t : values()) {
				if (t.name().equalsIgnoreCase(value)) return t;
			}
			return null;
		}
	}
}
