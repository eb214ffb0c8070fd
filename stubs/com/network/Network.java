// Stand-in for the bitmap loading library's entry class (shrunk `com.a.a_2`): GET requests through okhttp3.
package com.network;

import com.network.core.Request;

import okhttp3.OkHttpClient;

public final class Network {
	static final OkHttpClient CLIENT = new OkHttpClient();

	public static Request.Builder get(String url) {
		return new Request.Builder(CLIENT, url);
	}

	/** Cancels every call queued or running; their listeners get onError. */
	public static void cancelAll() {
		CLIENT.dispatcher().cancelAll();
	}
}
