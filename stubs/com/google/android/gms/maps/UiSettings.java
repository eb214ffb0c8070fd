// Stand-in for Google Maps' UiSettings: the stand-in has no controls or toolbar, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myZoomControlsEnabled = true;
	private boolean myMapToolbarEnabled = true;

	/**
	 * Stored only; unlike Google Maps there is no isZoomControlsEnabled to read it back.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		myZoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		myMapToolbarEnabled = enabled;
	}
}
