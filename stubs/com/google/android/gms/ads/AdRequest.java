// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served): a request with an optional location.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	public final Location location;

	private AdRequest(Location location) {
		this.location = location;
	}

	public static class Builder {
		private Location myLocation;

		public Builder setLocation(Location location) {
			myLocation = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(myLocation);
		}
	}
}
