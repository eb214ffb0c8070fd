/*
 * Static helpers for null-safe equality, stack trace text, lenient number parsing, stream reading,
 * earth distance and cache-busting strings.
 */
package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.D;

public class RsUtil {

	/**
	 * Null-safe equals; two nulls are equal.
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String formatStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		// The trace is printed into the in-memory writer and returned as text.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return NaN for null or text that is not a number
	 */
	public static float parseFloat(String s) {
		if (s == null) return Float.NaN;
		try {
			// Surrounding spaces are trimmed, so " 2.5 " parses, while "abc" gives NaN.
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	/**
	 * A decimal fraction is rounded; null or text that is not a number gives 0.
	 */
	public static int parseInt(String s) {
		float f = parseFloat(s);
		// Math.round rounds halves up: "2.5" gives 3 and "-2.5" gives -2.
		return Float.isNaN(f) ? 0 : Math.round(f);
	}

	public static int compareFloats(float a, float b) {
		return Float.compare(a, b);
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it; null for a null stream or a read error.
	 */
	public static String loadText(InputStream is) {
		if (is == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
			is.close();
			// Decoding the whole buffer once keeps multi-byte characters intact when a read splits
			// them.
			return out.toString("UTF-8");
		} catch (IOException e) {
			D.severe(e);
			return null;
		}
	}

	/**
	 * Great-circle distance (haversine) on a sphere of the Earth's mean radius.
	 */
	public static double getDistanceBetweenEarthCoordinatesInMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The haversine central angle is multiplied by the radius in metres; one degree of
		// latitude gives about 111195 m.
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * A value that differs from call to call, to keep caches from answering a request.
	 */
	public static String generateNoCacheString() {
		// Base-36 clock millis plus a random value from 0 to 999999; two calls in the same
		// millisecond differ only by the random part.
		return Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1000000), 36);
	}
}
