/*
 * Holds the shared sound settings; the context argument is not kept. Volume changes dispatch
 * onVolumeChange with a null event, so listeners read getVolume() themselves.
 */
package rs.lib.sound;

import android.content.Context;

import rs.lib.event.Signal;

/**
 * The master volume and the assets folder of the app's sounds; players follow onVolumeChange.
 */
public class RsSoundManager {
	public Signal onVolumeChange = new Signal();

	private String myAssetsPath;
	private float myVolume = 1;

	public RsSoundManager(Context context, String assetsPath) {
		myAssetsPath = assetsPath;
	}

	public void dispose() {
		// Drops all listeners; the volume and the path keep their values.
		onVolumeChange.removeAll();
	}

	public String getAssetsPath() {
		return myAssetsPath;
	}

	public float getVolume() {
		return myVolume;
	}

	/**
	 * Clamped to 0..1; listeners hear only real changes.
	 */
	public void setVolume(float value) {
		// For example, 1.5 is stored as 1 and -0.2 as 0.
		value = Math.max(0, Math.min(1, value));
		if (myVolume == value) return;
		myVolume = value;
		onVolumeChange.dispatch(null);
	}
}
