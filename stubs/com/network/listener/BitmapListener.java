// Stand-in for the bitmap loading library's bitmap listener (shrunk `com.a.d.b_2`).
package com.network.listener;

import android.graphics.Bitmap;

import com.network.error.LoadException;

public interface BitmapListener {
	void onResponse(Bitmap bitmap);

	void onError(LoadException error);
}
