// Stand-in for Google Maps' TileProvider: the map asks it for tiles off the main thread; null means none yet.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, there is no NO_TILE constant for a tile that will never exist.
 */
public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
