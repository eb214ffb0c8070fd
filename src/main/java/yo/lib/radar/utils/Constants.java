/*
 * Holds the radar log tag and the tile sizes, which updateTileSize scales to the screen.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class Constants
{
	public static final String LOG_TAG = "Radar";

	/** Tile image side in pixels: 256 dp, as the map draws a tile. */
	public static int TILE_SIZE = 256;

	/** Resolution the tile server draws the images at. */
	public static int TILE_DPI = 96;

	/** Inset of the retry button from the tile edges, in pixels. */
	public static int TILE_BUTTON_OFFSET = 64;

	public static void updateTileSize( Context context )
	{
		float density = context.getResources().getDisplayMetrics().density;
		// E.g. density 2 gives TILE_SIZE 512, TILE_DPI 192 and TILE_BUTTON_OFFSET 128.
		TILE_SIZE = Math.round( 256 * density );
		TILE_DPI = Math.round( 96 * density );
		TILE_BUTTON_OFFSET = TILE_SIZE / 4;
	}
}
