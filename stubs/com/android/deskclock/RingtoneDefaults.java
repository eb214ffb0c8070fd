package com.android.deskclock;

import android.net.Uri;

/**
 * Stand-in for the deskclock library's RingtoneDefaults (not available): the URI of the app's own
 * alarm sound, which the ringing screen plays as a sound program, not as a ringtone.
 */
public class RingtoneDefaults {
	public static final Uri DEFAULT_RINGTONE_URI = Uri.parse("yowindow:village");
}
