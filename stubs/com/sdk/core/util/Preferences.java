// Stand-in for the redeem-code SDK's preferences, kept in the app's shared preferences.
package com.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
	private static Preferences ourInstance;

	private final SharedPreferences myPrefs;

	private Preferences(Context context) {
		myPrefs = context.getApplicationContext().getSharedPreferences("com.sdk.core", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (ourInstance == null) ourInstance = new Preferences(context);
		return ourInstance;
	}

	/** persist: written at once rather than in the background. */
	public void putString(String key, String value, boolean persist) {
		SharedPreferences.Editor e = myPrefs.edit().putString(key, value);
		if (persist) e.commit(); else e.apply();
	}

	public String getString(String key) {
		return myPrefs.getString(key, null);
	}

	public void remove(String key) {
		myPrefs.edit().remove(key).apply();
	}
}
