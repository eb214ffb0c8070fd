/*
 * Coordinates radar tile loading and display for the zoom level held in myZoom. It serves tiles to
 * the map from TileCache according to each tile's state, using placeholder images for loading and
 * error, answers touch lookups with a tile's params and state, and builds download Requests for
 * one tile or for every tile of a visible region not already loaded or loading. Requests go to
 * RequestManager; onRequestFinished stores each result in the cache, updates state and loaded
 * count, and reports progress, period completion and overall completion to the listener, the
 * progress and finish calls posted to the main thread.
 */
package yo.lib.radar.tile;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileManager implements MapTouchInterceptionListenerImpl.MapTouchTileProvider,
												RadarTileProvider.TileAdapter, Request.RequestListener {

    private static final String LOG_TAG = Constants.LOG_TAG + "::TileManager";
	private final RequestManager myRequestManager = new RequestManager();
    private TileManagerListener myListener;
    /**
     * Image bytes shown while a tile is loading; getTile wraps them in a fresh Tile each time.
     */
    private byte[] myLoadingTileImage;
    /**
     * Image bytes shown for a tile whose request failed.
     */
    private byte[] myErrorTileImage;
	private final Handler myCallbackHandler = new Handler(Looper.getMainLooper());
	/**
	 * Number of requests sent since the count was last reset when no requests remained; it is the
	 * denominator of the progress percentage.
	 */
	private int myRequestsToLoad;
	/**
	 * Set by configureTileCache; used by isLoaded, touch lookups and single-tile loads, and to
	 * decide whether a finished request belongs to the current zoom.
	 */
	private int myZoom;
	private TileCache myTileCache;
	/**
	 * Tile count of the last region scanned by getTileRequestsForPeriod, reused by load for its
	 * memory estimate.
	 */
	private long myTilesPerVisibleRegion;

	public interface TileManagerListener {
        void onLoadedTimePeriod(TimePeriodRequestParams requestParams);
        void onLoadingProgress(int loadingProgress);
        void onLoadingFinished();
    }

    public TileManager() {
		myTileCache = new TileCache();
    }

	public boolean isLoaded(TimePeriod currentTimePeriod) {
		boolean tilesLoaded = false;
		// A period with no container at the current zoom counts as not loaded.
		TileOverlayItemContainer currentTileOverlayItemContainer = myTileCache.getTileOverlayItems(currentTimePeriod, myZoom);
		if (currentTileOverlayItemContainer != null) {
			tilesLoaded = currentTileOverlayItemContainer.loaded();
		}
		return tilesLoaded;
	}

	public void setLoadingTileImage(byte[] image) {
        myLoadingTileImage = image;
    }

    public void setErrorTileImage(byte[] image) {
        myErrorTileImage = image;
    }

	public void configureTileCache(int zoomLevel) {
		Logger.v(LOG_TAG, "configureTileCache: zoomLevel=%d", zoomLevel);
		myZoom = zoomLevel;
	}

	public void cancelTileRequests() {
		myRequestManager.cancelAll();
	}

	public void setListener(TileManagerListener listener) {
        this.myListener = listener;
    }

    @Override
    public Tile getTile(TileParams tileParams) {
		// The state picks the result: loading gives the loading placeholder, loaded gives the
		// cached tile, error gives the error placeholder, and empty or any other state gives null.
		int tileState = myTileCache.getTileOverlayItems(tileParams).getTileState(tileParams);
		Tile tile = myTileCache.getTile(tileParams);
		Logger.v(LOG_TAG, "getTile: tile %s, state=%d, hasTile=%b", tileParams.toString(), tileState, (tile!=null));
        switch (tileState) {
            case TileOverlayItemContainer.TILE_STATE_LOADING:
                tile = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myLoadingTileImage);
                break;
            case TileOverlayItemContainer.TILE_STATE_LOADED:
                break;
            case TileOverlayItemContainer.TILE_STATE_EMPTY:
                tile = null;
                break;
            case TileOverlayItemContainer.TILE_STATE_ERROR:
                tile = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myErrorTileImage);
                break;
            default:
                tile = null;
                break;
        }
        return tile;
    }

	@Override
	public FullTileParams getTileParams(LatLng touchedPoint, TimePeriod currentTime, VisibleRegion visibleRegion) {
		FullTileParams tileParams = null;
		TileOverlayItemContainer currentTileOverlayItemContainer = myTileCache.getTileOverlayItems(currentTime, myZoom);
		if (currentTileOverlayItemContainer != null) {
			// The touched point is mapped to tile x/y at the current zoom within the visible
			// region.
			TileParams tile = new TileParams(TileUtils.getBaseTileParams(touchedPoint, visibleRegion, myZoom), currentTime);
			if (tile != null) {
				// Pairs the tile with its current state, which hasInterceptingTile switches on.
				tileParams = new FullTileParams(tile, currentTileOverlayItemContainer.getTileState(tile));
			}
		}
		return tileParams;
	}

	@Override
	public void onRequestFinished(boolean success, Request request) {

		boolean requestedCurrentZoom;
		Logger.v(LOG_TAG, "onRequestFinished: success=%b, %s, currentZoom=%d", success, request, myZoom);
		byte[] result;
		if (request.getResult() != null) {
			result = request.getResult();
		} else {
			// A missing result is stored as an empty byte array so the cached Tile always gets
			// non-null data.
			result = new byte[0];
		}
		TileParams tileParams = request.getTileParams();

		// Results for a period and zoom without a cache are dropped, with no state change and no
		// listener calls.
		if (myTileCache.hasCacheFor(tileParams.getTimePeriod(), tileParams.getZoom())) {
			// Captured here so completion callbacks fire only for requests made at the zoom
			// current when the result arrives.
			requestedCurrentZoom = tileParams.getZoom() == myZoom;
			// The Tile is built with the tile size as its width and height.
			myTileCache.setTile(tileParams, new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, result));
			final int totalRequestLeft = myRequestManager.getRequestCount();
			if (myListener != null) {
				myCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						// Percent of requests done, e.g. 8 to load and 2 left gives (8 - 2) / 8 *
						// 100 = 75; myRequestsToLoad is read when the Runnable runs, not when it
						// is posted.
						myListener.onLoadingProgress(Math.round((float) (myRequestsToLoad - totalRequestLeft) / (float) myRequestsToLoad * 100.f));
					}
				});
			}

			TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(tileParams);
			if (tileOverlayItemContainer == null) {
				Logger.v(LOG_TAG, "onRequestFinished: no such item container in cache!");
				return;
			}
			// Failed tiles count toward the loaded total too; failure only changes the stored
			// state to error.
			tileOverlayItemContainer.addLoadedCount(1);
			tileOverlayItemContainer.setTileState(tileParams, success ? TileOverlayItemContainer.TILE_STATE_LOADED : TileOverlayItemContainer.TILE_STATE_ERROR);

			Logger.v(LOG_TAG, "onRequestFinished: loadedCount=%d, expectedCount=%d, totalRequestLeft=%d", tileOverlayItemContainer.getLoadedCount(), tileOverlayItemContainer.getCurrentTileCount(), totalRequestLeft);
			if (tileOverlayItemContainer.loaded()) {
				Logger.v(LOG_TAG, "onRequestFinished: finished loading period");
				if (myListener != null && requestedCurrentZoom) {
					// Called directly on the current thread, unlike the progress and finish
					// callbacks, which are posted.
					myListener.onLoadedTimePeriod(new TimePeriodRequestParams(request.getTileParams().getTimePeriod(), request.getTileParams().getZoom()));
				}
			}
			if (totalRequestLeft == 0) {
				Logger.v(LOG_TAG, "onRequestFinished: all loading finished.");
				// Reset so the next batch's progress is measured from zero.
				myRequestsToLoad = 0;
				if (myListener != null && requestedCurrentZoom) {
					myCallbackHandler.post(new Runnable() {
						@Override
						public void run() {
							myListener.onLoadingFinished();
						}
					});
				}
			}
		}
	}

	public boolean load(TileParams tileParams) {
        boolean loadingTilesExist = true;
        Logger.v(LOG_TAG, "load: tile=%s", tileParams);
        TimePeriod timePeriod = tileParams.getTimePeriod();

		// The cache is created first so the container lookup below finds one for this period and
		// zoom.
		myTileCache.createTileCache(tileParams);

		int tileState = myTileCache.getTileOverlayItems(tileParams).getTileState(tileParams);
		// Only tiles neither loaded nor loading are requested, so error and empty tiles are
		// retried.
		if ((tileState != TileOverlayItemContainer.TILE_STATE_LOADED) && (tileState != TileOverlayItemContainer.TILE_STATE_LOADING)) {
			// The request uses the manager's current zoom, not the zoom carried by tileParams.
			Request requestForTimePeriod = new Request(new TileParams(tileParams.getX(), tileParams.getY(), myZoom, timePeriod));
			requestForTimePeriod.setListener(this);
			List<Request> requests = Collections.singletonList(requestForTimePeriod);
			myRequestsToLoad += requests.size();
			myTileCache.updateCacheParams(requests);
			myRequestManager.sendRequestGroup(requests);
		} else {
			Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", tileParams.getX(), tileParams.getY(), tileState);
			// A skipped tile still reports loading finished so the caller's loading state ends;
			// the false return tells it nothing was requested.
			myCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onLoadingFinished();
				}
			});
			loadingTilesExist = false;
		}

		return loadingTilesExist;
    }

    public void load(final TimePeriodRequestParams requestParams, VisibleRegion visibleRegion) {

        Logger.v(LOG_TAG, "load: params=%s", requestParams);
        List<Request> requests = new ArrayList<>();

		// Ensures a container exists for this period and zoom before the region is scanned.
		myTileCache.createTileCache(requestParams);

		getTileRequestsForPeriod(requestParams.getTimePeriod(), requestParams.getZoom(), visibleRegion, requests);
        Logger.v(LOG_TAG, "load: requests to load=%d", requests.size());

		if (requests.isEmpty()) {
			myCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					myListener.onLoadingFinished();
				}
			});
		} else {
			// Free heap is maxMemory minus totalMemory; the expected load is tiles × size² × 4
			// bytes, e.g. 12 tiles of 256 pixels need 3,145,728, so cleanup runs when free heap is
			// at most 6,291,456 bytes or at most tile count × 12.
			long maxMemory = Runtime.getRuntime().maxMemory();
			long allocatedMemory = Runtime.getRuntime().totalMemory();
			long memoryToLoad = myTilesPerVisibleRegion * Constants.TILE_SIZE * Constants.TILE_SIZE * 4;
			long approximateMemoryOccupiedByCache = myTileCache.getTileCount() * 4L * 3L;
			long maxFreeMemory = maxMemory - allocatedMemory;
			boolean memoryCleanupNeeded = ((maxFreeMemory) <= (2 * memoryToLoad) || (maxFreeMemory) <= approximateMemoryOccupiedByCache) ? true : false;

			if (memoryCleanupNeeded) {
				Logger.v(LOG_TAG, "load: freeing memory from redundant tiles.");
				freeMemory();
				System.gc();
				requests.clear();
				// The list is rebuilt because freed tiles may now lack their image and need
				// downloading again.
				getTileRequestsForPeriod(requestParams.getTimePeriod(), requestParams.getZoom(), visibleRegion, requests);

				Logger.v(LOG_TAG, "load: requests to load=%d after memory cleanup", requests.size());
			}

			// Counted only after the final list is known, so progress matches what is actually
			// sent.
			myRequestsToLoad += requests.size();
			myTileCache.updateCacheParams(requests);
			myRequestManager.sendRequestGroup(requests);
		}
    }

    private void freeMemory() {
		Logger.v(LOG_TAG, "freeMemory");
		myTileCache.freeMemory();
    }

	public void clear() {
		Logger.v(LOG_TAG, "clear");
		myTileCache.clear();
	}

	private long getTilesPerVisibleRegion(TileRect tileRect) {
		// Both ranges are inclusive and y grows southward, e.g. x 3..5 and y 7..8 give 3 × 2 = 6
		// tiles.
		long numberOfTiles = (tileRect.getNorthEastTile().getX() - tileRect.getSouthWestTile().getX() + 1) * (tileRect.getSouthWestTile().getY() - tileRect.getNorthEastTile().getY() + 1);
		return numberOfTiles;
	}

	private void getTileRequestsForPeriod(TimePeriod timePeriod, int zoomLevel, VisibleRegion visibleRegion, List<Request> requests) {
		Logger.v(LOG_TAG, "getTileRequestsForPeriod: period=%s, zoom=%d", timePeriod.getFormatedTimeString(), zoomLevel);

		TileRect tileRect = TileUtils.getTileRect(visibleRegion, zoomLevel);
		BaseTileParams northEastTileNumber = tileRect.getNorthEastTile();
		BaseTileParams southWestTileNumber = tileRect.getSouthWestTile();

		myTilesPerVisibleRegion = getTilesPerVisibleRegion(tileRect);
		Logger.v(LOG_TAG, "getTileRequestsForPeriod: visible region tile count=%d northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d", myTilesPerVisibleRegion, northEastTileNumber.myX, northEastTileNumber.myY, southWestTileNumber.myX, southWestTileNumber.myY);

		// With no container every tile in the rectangle is requested, since no state can be
		// checked.
		TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(timePeriod, zoomLevel);
		for (int i = southWestTileNumber.myX; i <= northEastTileNumber.myX ; i++) {
			for (int j = northEastTileNumber.myY; j <= southWestTileNumber.myY ; j++) {
				Logger.v(LOG_TAG, "getTileRequestsForPeriod: checking tile cache x=%d, y=%d", i, j);
				if (tileOverlayItemContainer != null) {
					TileParams tileParams = new TileParams(i, j, zoomLevel, timePeriod);
					int state = tileOverlayItemContainer.getTileState(tileParams);
					Tile tile = myTileCache.getTile(tileParams);
					// A loaded tile whose image is gone is requested again, as are error and empty
					// tiles; loading tiles are skipped to avoid duplicate requests.
					if (((state == TileOverlayItemContainer.TILE_STATE_LOADED) && (tile != null)) || (state == TileOverlayItemContainer.TILE_STATE_LOADING)){
						Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", i, j, state);
						continue;
					}
				}
				Logger.v(LOG_TAG, "getTileRequestsForPeriod: scheduling download ...");
				Request requestForTimePeriod = new Request(new TileParams(i, j, zoomLevel, timePeriod));
				requestForTimePeriod.setListener(this);
				requests.add(requestForTimePeriod);
			}
		}
	}

	public RequestManager getRequestManager() {
		return myRequestManager;
	}

	public void createCache(TimePeriodRequestParams requestParams) {
		Logger.v(LOG_TAG, "createCache: params=%s", requestParams);
		myTileCache.createTileCache(requestParams);
	}

	public int getTileCount() {
		return myTileCache.getTileCount();
	}
}
