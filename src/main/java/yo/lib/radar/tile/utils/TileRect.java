/*
 * Holds the two opposite corner tiles that bound a region of the tile grid; it stores them as
 * given and checks nothing about them.
 */
package yo.lib.radar.tile.utils;

/**
 * The tiles at the south-west and north-east corners of a region.
 */
public class TileRect
{
	private final BaseTileParams mySouthWestTile;
	private final BaseTileParams myNorthEastTile;

	public TileRect( BaseTileParams southWestTile, BaseTileParams northEastTile )
	{
		mySouthWestTile = southWestTile;
		myNorthEastTile = northEastTile;
	}

	public BaseTileParams getSouthWestTile()
	{
		return mySouthWestTile;
	}

	public BaseTileParams getNorthEastTile()
	{
		return myNorthEastTile;
	}
}
