// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served): "loads" at once;
// show() puts up a plain dialog saying "Ad" and reports opened/closed to its listener.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Context myContext;
	private AdListener myListener;
	private boolean myIsLoaded;

	public InterstitialAd(Context context) {
		myContext = context;
	}

	/**
	 * The ID is ignored here; in Play services, loadAd throws when no ad unit ID has been set.
	 */
	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		myListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				myIsLoaded = true;
				if (myListener != null) myListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return myIsLoaded;
	}

	public void show() {
		if (!myIsLoaded) return;
		myIsLoaded = false;
		AlertDialog dialog = new AlertDialog.Builder(myContext).setMessage("Ad").create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (myListener != null) myListener.onAdClosed();
			}
		});
		dialog.show();
		if (myListener != null) myListener.onAdOpened();
	}
}
