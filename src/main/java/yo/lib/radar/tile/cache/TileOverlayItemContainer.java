/*
 * Maps each tile of one grid to its cache item, made when first needed, and counts requested
 * against finished tiles to tell when the grid is done. Tiles are keyed by row and column alone,
 * so the container must hold only tiles of its own zoom and period. State and image live in the
 * items, and remove drops only the image.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.radar.tile.TileParams;

/**
 * The tiles of one time period at one zoom level, with the count of tiles requested and of those
 * finished. Tiles never touched are TILE_STATE_EMPTY.
 */
public class TileOverlayItemContainer
{
	public static final int TILE_STATE_EMPTY = 0;
	public static final int TILE_STATE_LOADING = 1;
	public static final int TILE_STATE_LOADED = 2;
	public static final int TILE_STATE_ERROR = 3;

	/** Tiles per side at the zoom level. */
	private final int mySize;
	private final TileOverlayParams myParams;
	private final Map<Long, TileCacheItem> myItems = new ConcurrentHashMap<Long, TileCacheItem>();
	private int myCurrentTileCount;
	private int myLoadedCount;

	public TileOverlayItemContainer( int size, TileOverlayParams params )
	{
		mySize = size;
		myParams = params;
	}

	/**
	 * The item of the tile, made empty on first use, so it is never null.
	 */
	public TileCacheItem getTile( TileParams tileParams )
	{
		// Row-major key; the long cast keeps y * size from overflowing int at deep zooms. E.g.
		// size 4, x 1, y 2 gives 9.
		final long key = (long) tileParams.getY() * mySize + tileParams.getX();
		TileCacheItem item = myItems.get( key );
		if ( item == null )
		{
			item = new TileCacheItem( tileParams );
			myItems.put( key, item );
		}
		return item;
	}

	public void setTile( TileParams tileParams, Tile tile )
	{
		getTile( tileParams ).setTile( tile );
	}

	public int getTileState( TileParams tileParams )
	{
		// Reads without creating an item, so a state query never grows the map.
		TileCacheItem item = myItems.get( (long) tileParams.getY() * mySize + tileParams.getX() );
		return item == null ? TILE_STATE_EMPTY : item.getState();
	}

	public void setTileState( TileParams tileParams, int state )
	{
		getTile( tileParams ).setState( state );
	}

	/**
	 * Drops the image only; the state stays, so a loaded tile without an image is fetched again.
	 */
	public void remove( TileCacheItem item )
	{
		item.setTile( null );
	}

	public void setCurrentTileCount( int count )
	{
		myCurrentTileCount = count;
	}

	public void addCurrentTileCount( int count )
	{
		myCurrentTileCount += count;
	}

	public int getCurrentTileCount()
	{
		return myCurrentTileCount;
	}

	public void addLoadedCount( int count )
	{
		myLoadedCount += count;
	}

	public int getLoadedCount()
	{
		return myLoadedCount;
	}

	/**
	 * True once every requested tile has finished, loaded or failed; false while none was requested.
	 */
	public boolean loaded()
	{
		// E.g. 5 requested and 5 finished gives true; 0 and 0 gives false, so an empty grid never
		// reads as loaded.
		return myCurrentTileCount > 0 && myLoadedCount >= myCurrentTileCount;
	}
}
