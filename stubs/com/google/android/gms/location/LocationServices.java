// Stand-in for Google Play services' LocationServices: the fused location API hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> myListeners = new HashMap<LocationListener, android.location.LocationListener>();

		/**
		 * The newest fix of the enabled providers; null without a fix or without permission.
		 */
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = manager(client);
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
				} catch (SecurityException e) {
					return null;
				}
			}
			return best;
		}

		/**
		 * High accuracy asks GPS too; balanced power uses the network provider only.
		 */
		public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener l = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			myListeners.put(listener, l);
			LocationManager lm = manager(client);
			for (String provider : lm.getProviders(true)) {
				if (LocationManager.GPS_PROVIDER.equals(provider) && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) continue;
				// Updates always arrive on the main looper here, whatever thread asked; Play
				// services delivers them on the calling thread's looper.
				lm.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), l, Looper.getMainLooper());
			}
		}

		public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener l = myListeners.remove(listener);
			if (l != null) manager(client).removeUpdates(l);
		}

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
