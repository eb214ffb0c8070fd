/*
 * Pairs a tile's position and time period with a loading state that cannot change after
 * construction.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

/**
 * A tile together with its loading state (a TileOverlayItemContainer TILE_STATE_ value).
 */
public class FullTileParams extends TileParams
{
	private final int myState;

	public FullTileParams( TileParams tile, int state )
	{
		// Copies position and period from the given tile; the new object shares the same
		// TimePeriod.
		super( tile, tile.getTimePeriod() );
		myState = state;
	}

	public int getState()
	{
		return myState;
	}

	public BaseTileParams getBaseTileParams()
	{
		// It is itself a BaseTileParams through TileParams, so no new object is made.
		return this;
	}

	@Override
	public String toString()
	{
		return String.format( Locale.US, "%s, state=%d", super.toString(), myState );
	}
}
