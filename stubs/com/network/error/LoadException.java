// Stand-in for the bitmap loading library's error (shrunk `com.a.c.a_2`).
package com.network.error;

import com.network.core.Request;

public class LoadException extends Exception {
	public LoadException(Request request) {
		super("Load failed: " + request);
	}
}
