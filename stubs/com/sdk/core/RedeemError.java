// Stand-in for the redeem-code SDK's failure reasons (shrunk `j`).
package com.sdk.core;

public enum RedeemError {
	INVALID_CODE, MISMATCH_CONDITIONS, NETWORK_ERROR, INVALID_API_KEY, DEACTIVATED_API_KEY, UNEXPECTED_ERROR
}
