/*
 * Receives the action code of a radar control bar button.
 */
package yo.lib.radar.tile.view;

/**
 * Play (0) and pause (1) actions of RadarTimeControlBar.
 */
public interface RadarControlActionListener
{
	void onControlAction( int action );
}
