/*
 * Immutable pair of a time period and a zoom level, exposed as public final fields.
 */
package yo.lib.radar.tile.cache;

import yo.lib.radar.tile.TimePeriod;

/**
 * The time period and zoom level whose tiles a TileOverlayItemContainer holds.
 */
public class TileOverlayParams
{
	public final TimePeriod timePeriod;
	public final int zoom;

	public TileOverlayParams( TimePeriod timePeriod, int zoom )
	{
		this.timePeriod = timePeriod;
		this.zoom = zoom;
	}
}
