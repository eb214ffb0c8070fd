/*
 * Callbacks through which a view asks whether a touch should be taken from the map, and passes the
 * touch on.
 */
package yo.lib.radar.tile.view;

import android.view.MotionEvent;

/**
 * Decides for MapTouchInterceptView which touches are taken from the map.
 */
public interface MapTouchInterceptionListener
{
	/** True when the touch lands on a tile that takes it (its retry button). */
	boolean hasInterceptingTile( MotionEvent motionEvent );

	boolean onTouch( MotionEvent motionEvent );
}
