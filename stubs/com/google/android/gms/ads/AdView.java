// Stand-in for Google Mobile Ads' AdView (play-services-ads, not served): a plain grey "Ad" box
// that "loads" at once (on the next main-loop turn) and reports it to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener myListener;
	private AdSize myAdSize;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	/**
	 * The ID is ignored here; in Play services, loadAd throws unless the ad size and the ad unit
	 * ID are set.
	 */
	public void setAdUnitId(String id) {
	}

	public void setAdSize(AdSize size) {
		myAdSize = size;
	}

	public void setAdListener(AdListener listener) {
		myListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (myAdSize != null) setHeight(myAdSize.getHeightInPixels(getContext()));
		post(new Runnable() {
			public void run() {
				if (myListener != null) myListener.onAdLoaded();
			}
		});
	}

	public String getMediationAdapterClassName() {
		return null;
	}

	public void destroy() {
		myListener = null;
	}
}
