/*
 * Adds a time period to a tile position; both constructors end in the position-and-period one, and
 * nothing can change once built.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

/**
 * A map tile of one time period.
 */
public class TileParams extends BaseTileParams
{
	private final TimePeriod myTimePeriod;

	public TileParams( int x, int y, int zoom, TimePeriod timePeriod )
	{
		super( x, y, zoom );
		myTimePeriod = timePeriod;
	}

	public TileParams( BaseTileParams tile, TimePeriod timePeriod )
	{
		// Takes only x, y and zoom from the given tile, so any extra state of a subclass is
		// dropped.
		this( tile.getX(), tile.getY(), tile.getZoom(), timePeriod );
	}

	public TimePeriod getTimePeriod()
	{
		return myTimePeriod;
	}

	@Override
	public String toString()
	{
		return String.format( Locale.US, "%s, period=%s", super.toString(), myTimePeriod );
	}
}
