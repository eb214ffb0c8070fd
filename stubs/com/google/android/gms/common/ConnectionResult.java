// Stand-in for Google Play services' ConnectionResult (play-services-base needs the Play services app): a status code.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	private final int myErrorCode;

	public ConnectionResult(int errorCode) {
		myErrorCode = errorCode;
	}

	public int getErrorCode() {
		return myErrorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + myErrorCode + "}";
	}
}
