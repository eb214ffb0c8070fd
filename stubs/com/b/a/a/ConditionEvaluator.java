// Stand-in for the redeem-code SDK's request library: evaluates a condition on the device.
package com.b.a.a;

import android.content.Context;

import com.sdk.core.common.Condition;

public final class ConditionEvaluator {
	/** This SDK knows no condition types, so no condition holds. */
	public static boolean evaluate(Condition condition, Context context) {
		return false;
	}
}
