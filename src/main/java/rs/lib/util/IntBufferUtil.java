/*
 * One helper that reports native heap use, a figure for watching pixel buffer memory.
 */
package rs.lib.util;

import android.os.Debug;

public class IntBufferUtil {

	/**
	 * Bytes allocated on the native heap, where pixel buffers live.
	 */
	public static long getUsedMemory() {
		return Debug.getNativeHeapAllocatedSize();
	}
}
