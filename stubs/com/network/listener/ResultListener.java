// Stand-in for the bitmap loading library's progress listener.
package com.network.listener;

public interface ResultListener {
	void onResult(long start, long end);
}
