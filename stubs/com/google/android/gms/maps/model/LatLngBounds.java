// Stand-in for Google Maps' LatLngBounds: a box from its south-west to its north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check here; the Google Maps constructor throws IllegalArgumentException when the
	 * northeast latitude is below the southwest one.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** Edges count as inside; the box does not cross the antimeridian. */
	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
			&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}
}
