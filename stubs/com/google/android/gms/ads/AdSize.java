// Stand-in for Google Mobile Ads' AdSize (play-services-ads, not served): the smart banner size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	/** Full width; 50 dp high, as a banner on a phone. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int myHeightDp;

	private AdSize(int heightDp) {
		myHeightDp = heightDp;
	}

	public int getHeightInPixels(Context context) {
		return Math.round(myHeightDp * context.getResources().getDisplayMetrics().density);
	}
}
