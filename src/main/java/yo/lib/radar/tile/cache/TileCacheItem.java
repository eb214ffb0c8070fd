/*
 * Holds one tile's image, state and last read time; the cache reads and writes them through plain
 * getters and setters.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import yo.lib.radar.tile.TileParams;

/**
 * One tile of the cache: its image (null until loaded or once freed), loading state and the time it
 * was last read.
 */
public class TileCacheItem
{
	private final TileParams myTileParams;
	/**
	 * volatile, so an image or state set by one thread is seen by other threads without locking.
	 */
	private volatile Tile myTile;
	private volatile int myState = TileOverlayItemContainer.TILE_STATE_EMPTY;
	/**
	 * Unlike the image and state, the timestamp is not volatile.
	 */
	private long myTimestamp;

	public TileCacheItem( TileParams tileParams )
	{
		myTileParams = tileParams;
	}

	public TileParams getTileParams()
	{
		return myTileParams;
	}

	public Tile getTile()
	{
		return myTile;
	}

	public void setTile( Tile tile )
	{
		myTile = tile;
	}

	public int getState()
	{
		return myState;
	}

	public void setState( int state )
	{
		myState = state;
	}

	public long getTimestamp()
	{
		return myTimestamp;
	}

	public void setTimestamp( long timestamp )
	{
		myTimestamp = timestamp;
	}
}
