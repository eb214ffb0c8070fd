// Stand-in for Google Maps' TileOverlayOptions: provider and visibility of a new tile overlay.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, there is no zIndex, fadeIn or transparency option.
 */
public final class TileOverlayOptions {
	TileProvider myTileProvider;
	boolean myVisible = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		myTileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		myVisible = visible;
		return this;
	}
}
