// Stand-in for Google Maps' TileOverlay: keeps the tiles its provider gave, as decoded images, for the map stand-in to draw.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
	/** The map side: asked to fetch the tiles in view, and to drop the overlay. */
	public interface Host {
		void requestTiles(TileOverlay overlay);

		void removeTileOverlay(TileOverlay overlay);
	}

	private final Host myHost;
	private final TileProvider myTileProvider;
	private final Map<Long, Bitmap> myTiles = new ConcurrentHashMap<>();
	private volatile boolean myVisible;

	/**
	 * Public here and tied to a Host; in Google Maps an overlay is obtained from
	 * GoogleMap.addTileOverlay.
	 */
	public TileOverlay(TileOverlayOptions options, Host host) {
		myHost = host;
		myTileProvider = options.myTileProvider;
		myVisible = options.myVisible;
	}

	public void remove() {
		myTiles.clear();
		myHost.removeTileOverlay(this);
	}

	/** Forgets the tiles, so the provider is asked again. */
	public void clearTileCache() {
		myTiles.clear();
		if (myVisible) myHost.requestTiles(this);
	}

	public void setVisible(boolean visible) {
		myVisible = visible;
		if (visible) myHost.requestTiles(this);
	}

	public boolean isVisible() {
		return myVisible;
	}

	/** Asks the provider for a tile not held yet (on the map's tile thread); a tile with no image is not kept. */
	public void fetchTile(int x, int y, int zoom) {
		if (myTiles.containsKey(key(x, y, zoom))) return;
		Tile tile = myTileProvider.getTile(x, y, zoom);
		Bitmap bitmap = tile == null || tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		if (bitmap != null) myTiles.put(key(x, y, zoom), bitmap);
	}

	public Bitmap getTile(int x, int y, int zoom) {
		return myTiles.get(key(x, y, zoom));
	}

	private static long key(int x, int y, int zoom) {
		return ((long) zoom << 48) | ((long) x << 24) | y;
	}
}
