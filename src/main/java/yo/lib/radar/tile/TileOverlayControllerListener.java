/*
 * Callbacks a controller makes as radar tiles load and as playback is prepared, started, stepped
 * through time periods and stopped.
 */
package yo.lib.radar.tile;

/**
 * Loading and playback events of TileOverlayController.
 */
public interface TileOverlayControllerListener
{
	void onPlayBackStopped();

	void onPlayBackStarted();

	void onOnPlaybackPreparingStarted();

	void onOnPlaybackPreparingProgress( int progress );

	void onPlaybackTimeChange( TimePeriod timePeriod, int defaultIndex, int index );

	void onLoadingFinished();

	void onLoadingStarted();
}
