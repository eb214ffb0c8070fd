/*
 * Decides whether a touch on the map lands on the inner button area of a radar tile in error
 * state, and turns a matching touch-up into a click callback. hasInterceptingTile converts the
 * touch point to a LatLng, asks the tile provider for that tile's params and state, and remembers
 * an error tile whose button rectangle contains the touch in myLastTileParams. On ACTION_UP,
 * onTouch rechecks the touch against that remembered tile's rectangle, notifies the click listener
 * on a hit, and clears the remembered tile either way. Nothing is intercepted until
 * setCurrentTimePeriod supplies a non-null period.
 */
package yo.lib.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class MapTouchInterceptionListenerImpl implements MapTouchInterceptionListener {

	private static final String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptionListenerImpl";
	private final MapTouchTileProvider myTileProvider;
	private final GoogleMap myMap;
	private FullTileParams myLastTileParams;
	private MapTileClickListener myMapTileClickListener;
	private TimePeriod	myCurrentTimePeriod;

	public interface MapTouchTileProvider {
		public FullTileParams getTileParams(LatLng lastTouchLatLng, TimePeriod currentTime, VisibleRegion visibleRegion);
	}

	public interface MapTileClickListener  {
		public void onMapTileClick(FullTileParams lastTileWithButtonTouched);
	}

	public MapTouchInterceptionListenerImpl(GoogleMap map, MapTouchTileProvider tileProvider) {
		myMap = map;
		myTileProvider = tileProvider;
	}

	public void setMapTileClickListener(MapTileClickListener mapTileClickListener) {
		myMapTileClickListener = mapTileClickListener;
	}

	@Override
	public boolean hasInterceptingTile(MotionEvent motionEvent) {
		boolean hasButtonTouch = false;
		// Without a current time period there is no tile to look up, so every touch passes
		// through.
		if (myCurrentTimePeriod != null) {
			Projection projection = myMap.getProjection();
			// fromScreenLocation takes integer pixels, so the float touch coordinates are rounded,
			// e.g. x 10.6 becomes 11.
			LatLng touchedPoint = projection.fromScreenLocation(new Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY())));
			FullTileParams travelerRadarTileParams = myTileProvider.getTileParams(touchedPoint, myCurrentTimePeriod, projection.getVisibleRegion());

			if (travelerRadarTileParams != null) {
				// Only error-state tiles carry a tappable button; empty and any other state leave
				// hasButtonTouch false.
				switch (travelerRadarTileParams.getState()) {
					case TileOverlayItemContainer.TILE_STATE_ERROR: {
						Logger.v(LOG_TAG, "hasInterceptingTile: tile=%s", travelerRadarTileParams.toString());
						RectF touchableButtonRect = getTileButtonRect(travelerRadarTileParams.getBaseTileParams(), projection);
						// The rectangle is built from projected map coordinates and tested against
						// view-relative touch coordinates, so both share the map view's origin.
						if (touchableButtonRect.contains(motionEvent.getX(), motionEvent.getY())) {
							// Kept so that the later ACTION_UP in onTouch can confirm the gesture
							// ended on the same tile's button.
							myLastTileParams = travelerRadarTileParams;
							Logger.v(LOG_TAG, "hasInterceptingTile: button touch!");
							hasButtonTouch = true;
						}
						break;
					}
					case TileOverlayItemContainer.TILE_STATE_EMPTY: {
						break;
					}
				}
			}
		}
		return hasButtonTouch;
	}

	@Override
	public boolean onTouch(MotionEvent ev) {
	
		/*	If touch up on the last tile, fire onMapTileClick, reset last tile
			If touch up on some another tile, just reset last tile */
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			Logger.v(LOG_TAG, "onTouch: ev=%s", ev);
			// A touch-up with no earlier intercepted button touch does nothing but reset.
			if (myLastTileParams != null) {
				Projection projection = myMap.getProjection();
				RectF touchableButtonRect = getTileButtonRect(myLastTileParams.getBaseTileParams(), projection);
				if (touchableButtonRect.contains(ev.getX(), ev.getY())) {
					if (myMapTileClickListener != null) {
						myMapTileClickListener.onMapTileClick(myLastTileParams);
					}
				}
			}
			// Cleared on every ACTION_UP, hit or not, so each new gesture must be intercepted
			// again before it can click.
			myLastTileParams = null;
		}

		// The event is never consumed here, so the map keeps receiving it.
		return false;
	}

	/**
	 * Projects the tile's geographic bounds to screen pixels and shrinks them inward by
	 * TILE_BUTTON_OFFSET on every side: northwest (100,200), southeast (356,456) and offset 20
	 * give RectF(120,220,336,436).
	 */
	private RectF getTileButtonRect(BaseTileParams baseTileParams, Projection projection) {
		TileUtils.BoundingBox boundingBox = TileUtils.tile2boundingBox(baseTileParams.getX(), baseTileParams.getY(), baseTileParams.getZoom());
		Point northWest = projection.toScreenLocation(new LatLng(boundingBox.north, boundingBox.west));
		Point southEast = projection.toScreenLocation(new LatLng(boundingBox.south, boundingBox.east));
		int buttonOffset = Constants.TILE_BUTTON_OFFSET;
		// Get touchable button coordinates
		return new  RectF(northWest.x + buttonOffset, northWest.y + buttonOffset, southEast.x - buttonOffset, southEast.y - buttonOffset);
	}

	public void setCurrentTimePeriod(TimePeriod currentTimePeriod) {
		myCurrentTimePeriod = currentTimePeriod;
	}

}
