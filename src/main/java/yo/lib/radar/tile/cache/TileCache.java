/*
 * Caches map tiles per time period and zoom level, in one TileOverlayItemContainer per pair, found
 * by a string key built from both. A container must exist, made by createTileCache or
 * updateCacheParams, before setTile can store into it; setTile on an unknown pair does nothing.
 * getTile stamps the item it reads with the current time and records it in a set. freeMemory sorts
 * that set by time and evicts the older half from both the containers and the set.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileCache
{
	private static final String LOG_TAG = Constants.LOG_TAG + "::" + TileCache.class.getSimpleName();
	private Map<String, TileOverlayItemContainer> myTileCache = new HashMap<String, TileOverlayItemContainer>();
	/**
	 * Items read through getTile; only these can be evicted by freeMemory, and getTileCount
	 * reports how many there are.
	 */
	private Set<TileCacheItem> myTileCacheItems = new HashSet<TileCacheItem>();
	public static final String TILE_CACHE_KEY_FORMAT = "%s_%d";

	/**
	 * Joins the period's string form and the zoom with an underscore, e.g. zoom 7 gives
	 * "<period>_7"; Locale.US keeps the digits ASCII whatever the device locale.
	 */
	private static String getTileCacheKey( TimePeriod timePeriod, int zoom )
	{
		return String.format( Locale.US, TILE_CACHE_KEY_FORMAT, timePeriod, zoom );
	}

	public void updateCacheParams( List<Request> requests )
	{
		if ( requests != null && !requests.isEmpty() )
		{
			final int size = requests.size();
			// Only the first request decides period and zoom, so every request in the list must
			// share them.
			final Request ritem = requests.get( 0 );
			final TimePeriod timePeriod = ritem.getTileParams().getTimePeriod();
			final int zoom = ritem.getTileParams().getZoom();

			final String key = getTileCacheKey( timePeriod, zoom );

			if ( !myTileCache.containsKey( key ) )
			{
				// Container capacity is the per-axis tile count, 2^zoom, e.g. 128 at zoom 7.
				final int valsize = TileUtils.getTileOverlaSize( zoom );
				TileOverlayItemContainer value = new TileOverlayItemContainer( valsize, new TileOverlayParams( timePeriod, zoom ) );
				value.setCurrentTileCount( size );
				myTileCache.put( key, value );
			}
			else
			{
				// For an existing container the new requests add to its count instead of replacing
				// it.
				myTileCache.get( key ).addCurrentTileCount( size );
			}

			TileOverlayItemContainer value = myTileCache.get( key );

			for ( int i = 0; i < size; i++ )
			{
				value.setTileState( requests.get( i ).getTileParams(), 1 );
			}
		}

	}

	public TileOverlayItemContainer getTileOverlayItems( TileParams tileParams )
	{
		return getTileOverlayItems( tileParams.getTimePeriod(), tileParams.getZoom() );
	}

	public void createTileCache( TileParams tileParams )
	{
		TimePeriodRequestParams tileOverlayParams = new TimePeriodRequestParams( tileParams.getTimePeriod(), tileParams.getZoom() );
		createTileCache( tileOverlayParams );
	}

	public void createTileCache( TimePeriodRequestParams params )
	{
		TimePeriod timePeriod = params.getTimePeriod();
		int zoom = params.getZoom();

		final String key = getTileCacheKey( timePeriod, zoom );

		// An existing container is left untouched, so repeated calls keep the tiles already
		// stored.
		if ( !myTileCache.containsKey( key ) )
		{
			final int valsize = TileUtils.getTileOverlaSize( zoom );
			TileOverlayItemContainer value = new TileOverlayItemContainer( valsize, new TileOverlayParams( timePeriod, zoom ) );
			myTileCache.put( key, value );
		}
	}

	public TileOverlayItemContainer getTileOverlayItems( TimePeriod timePeriod, int zoom )
	{
		return myTileCache.get( getTileCacheKey( timePeriod, zoom ) );
	}

	public void clear()
	{
		Logger.v( LOG_TAG, "clear" );
		myTileCache.clear();
		myTileCacheItems.clear();
	}
	
	

	public void setTile( TileParams tileParams, Tile tile )
	{
		TileOverlayItemContainer tileOverlayItemContainer = myTileCache.get( getTileCacheKey( tileParams.getTimePeriod(), tileParams.getZoom() ) );
		// With no container for this pair the tile is discarded.
		if ( tileOverlayItemContainer != null )
		{
			tileOverlayItemContainer.setTile( tileParams, tile );
		}
	}

	public boolean hasCacheFor( TimePeriod timePeriod, int zoom )
	{
		return myTileCache.containsKey( getTileCacheKey( timePeriod, zoom ) );
	}

	public Tile getTile( TileParams tileParams )
	{
		TileOverlayItemContainer tileOverlayItemContainer = myTileCache.get( getTileCacheKey( tileParams.getTimePeriod(), tileParams.getZoom() ) );

		// Null both when the pair was never created and after clear.
		if ( tileOverlayItemContainer == null )
		{
			return null;
		}

		final TileCacheItem tileCacheItem = tileOverlayItemContainer.getTile( tileParams );
		// Stamping the read time makes recently shown tiles sort last in freeMemory, so they
		// survive eviction.
		tileCacheItem.setTimestamp( System.currentTimeMillis() );
		// A set, so an item equal to one already recorded is not added again.
		myTileCacheItems.add( tileCacheItem );
		return tileCacheItem.getTile();
	}

	public int getTileCount()
	{
		return myTileCacheItems.size();
	}

	private class CacheItemComparator implements Comparator<TileCacheItem>
	{

		@Override
		public int compare( TileCacheItem ltci, TileCacheItem rtci )
		{
			// Returns the sign of the long difference instead of casting it to int, which could
			// overflow and flip the order; the list sorts oldest first.
			long ts = ltci.getTimestamp() - rtci.getTimestamp();
			if ( ts > 0 )
			{
				return 1;
			}
			else if ( ts < 0 )
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}

	}

	public void freeMemory()
	{
		Logger.v( LOG_TAG, "freeMemory: totalItems=%d", myTileCacheItems.size() );
		ArrayList<TileCacheItem> tileCacheItems = new ArrayList<TileCacheItem>( myTileCacheItems );
		Collections.sort( tileCacheItems, new CacheItemComparator() );
		// Oldest half, rounded down: 5 recorded items remove 2, and 1 item or an empty set removes
		// none.
		List<TileCacheItem> subList = tileCacheItems.subList( 0, tileCacheItems.size() / 2 );
		Logger.v( LOG_TAG, "freeMemory: items to remove %d", subList.size() );
		for ( int i = 0; i < subList.size(); i++ )
		{
			TileCacheItem tileCacheItem = subList.get( i );
			TileOverlayItemContainer tileOverlayItemContainer = myTileCache.get( getTileCacheKey( tileCacheItem.getTileParams().getTimePeriod(),
					tileCacheItem.getTileParams().getZoom() ) );
			// Skipped if no container exists for the item's pair; the item still leaves the set
			// below.
			if ( tileOverlayItemContainer != null )
			{
				tileOverlayItemContainer.remove( tileCacheItem );
			}
		}
		myTileCacheItems.removeAll( subList );
		tileCacheItems.clear();
		Logger.v( LOG_TAG, "freeMemory: finished" );
	}

}
