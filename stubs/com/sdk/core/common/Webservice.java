// Stand-in for the redeem-code SDK's webservice types.
package com.sdk.core.common;

public final class Webservice {
	public enum HttpMethod { GET, POST }

	public static final class WebserviceException extends Exception {
		public enum Type { NETWORK_ERROR, INVALID_API_KEY, DEACTIVATED_API_KEY, SDK_ERROR }

		private final Type myType;

		public WebserviceException(Type type, Throwable cause) {
			super(type.toString(), cause);
			myType = type;
		}

		public Type getType() {
			return myType;
		}
	}
}
