/*
 * This is switchable logging. While the static flag sIsEnabled is true, each call formats its
 * message with String.format in Locale.US and passes it to android.util.Log. While it is false,
 * nothing is formatted or logged.
 */
package yo.lib.radar.utils;

import android.util.Log;

import java.util.Locale;

public class Logger {
    public static boolean sIsEnabled;

    public static void v(String pTag, String pMessage, Object... args) {
        if (sIsEnabled) {
            Log.v(pTag, String.format(Locale.US, pMessage, args));
        }
    }

    public static void e(String pTag, String pMessage, Object... args) {
        if (sIsEnabled) {
            Log.e(pTag, String.format(Locale.US, pMessage, args));
        }
    }
}
