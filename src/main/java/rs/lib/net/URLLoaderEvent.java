/*
 * Carries the byte counts of a progress event or the exception of an error event. Fields that a
 * constructor does not set stay 0 or null.
 */
package rs.lib.net;

import rs.lib.event.Event;

/**
 * URLLoader's start, progress, complete and IO error events.
 */
public class URLLoaderEvent extends Event {
	private int myLoadedBytes;
	private int myTotalBytes;
	private Exception myError;

	public URLLoaderEvent(String type) {
		super(type);
	}

	public URLLoaderEvent(String type, Exception error) {
		super(type);
		myError = error;
	}

	/**
	 * @param totalBytes -1 when the server sent no length
	 */
	public URLLoaderEvent(String type, int loadedBytes, int totalBytes) {
		super(type);
		myLoadedBytes = loadedBytes;
		// Compare loaded bytes with the total only when the total is not -1.
		myTotalBytes = totalBytes;
	}

	public int getLoadedBytes() {
		return myLoadedBytes;
	}

	public int getTotalBytes() {
		return myTotalBytes;
	}

	public Exception getError() {
		return myError;
	}
}
