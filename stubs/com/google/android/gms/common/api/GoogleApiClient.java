// Stand-in for Google Play services' GoogleApiClient: connects at once (callback posted to the main looper), no Play services app needed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle bundle);
		void onConnectionSuspended(int reason);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient myClient;

		public Builder(Context context) {
			myClient = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			myClient.myCallbacks.add(callbacks);
			return this;
		}

		/**
		 * The listener is dropped here, unlike in Play services, which calls it when a connection
		 * fails; connect here never fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * Ignored here; Play services' build() rejects a builder with no API added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return myClient;
		}
	}

	private final Context myContext;
	private final ArrayList<ConnectionCallbacks> myCallbacks = new ArrayList<ConnectionCallbacks>();
	private boolean myIsConnected;
	private boolean myIsConnecting;

	private GoogleApiClient(Context context) {
		myContext = context;
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * As the real client, the connection completes later: onConnected runs from the main looper.
	 */
	public void connect() {
		if (myIsConnected || myIsConnecting) return;
		myIsConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!myIsConnecting) return;
				myIsConnecting = false;
				myIsConnected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(myCallbacks)) c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		myIsConnecting = false;
		myIsConnected = false;
	}

	public boolean isConnected() {
		return myIsConnected;
	}
}
