// Stand-in for Google Play services' GoogleApiAvailability: the location stand-in runs on android.location, so it is always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability ourInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return ourInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Nothing to resolve here; reports that no dialog was shown.
	 */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener listener) {
		return false;
	}
}
