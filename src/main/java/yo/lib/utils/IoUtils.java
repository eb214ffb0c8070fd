/*
 * A static helper that closes a Closeable without letting an IOException escape.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
	/** Closes the stream if there is one; a failure to close is ignored. */
	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
