// Stand-in for Google Play services' LocationRequest: the settings the fused provider stand-in hands to android.location.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	private int myPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long myInterval;
	private float mySmallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		myPriority = priority;
		return this;
	}

	public int getPriority() {
		return myPriority;
	}

	public LocationRequest setInterval(long millis) {
		myInterval = millis;
		return this;
	}

	public long getInterval() {
		return myInterval;
	}

	/**
	 * Dropped here; Play services keeps it as the fastest rate at which updates arrive.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		mySmallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return mySmallestDisplacement;
	}
}
