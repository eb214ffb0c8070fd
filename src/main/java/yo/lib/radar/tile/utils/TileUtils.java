/*
 * Converts between geographic coordinates and slippy-map tile numbers: the tile under a point, the
 * edges of a tile, and the range of tiles covering a visible region. getBaseTileParams ties these
 * together by scanning the tiles of the visible rectangle and testing each tile's bounds for the
 * point.
 */
package yo.lib.radar.tile.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class TileUtils
{
	public static TileRect getTileRect( VisibleRegion visibleRegion, int zoom )
	{
		LatLngBounds latLngBounds = visibleRegion.latLngBounds;
		final LatLng southwest = latLngBounds.southwest;
		final LatLng northeast = latLngBounds.northeast;

		// The south-west corner gives the lowest column and highest row, and the north-east corner
		// the highest column and lowest row, because rows count down from the north.
		BaseTileParams firstTileParams = getTileNumber( southwest.latitude, southwest.longitude, zoom );
		BaseTileParams lastTileParams = getTileNumber( northeast.latitude, northeast.longitude, zoom );

		TileRect tileRect = new TileRect( firstTileParams, lastTileParams );

		return tileRect;
	}

	public static BoundingBox tile2boundingBox( final int x, final int y, final int zoom )
	{
		BoundingBox bb = new BoundingBox();
		bb.north = tile2lat( y, zoom );
		bb.south = tile2lat( y + 1, zoom );
		bb.west = tile2lon( x, zoom );
		bb.east = tile2lon( x + 1, zoom );
		return bb;
	}

	public static class BoundingBox
	{
		public double north;

		public double south;

		public double east;

		public double west;
	}

	// longitude of the west edge of tile column x at zoom z
	static double tile2lon( int x, int z )
	{
		return x / Math.pow( 2.0, z ) * 360.0 - 180;
	}

	// latitude of the north edge of tile row y at zoom z (Web Mercator)
	static double tile2lat( int y, int z )
	{
		double n = Math.PI - ( 2.0 * Math.PI * y ) / Math.pow( 2.0, z );
		return Math.toDegrees( Math.atan( Math.sinh( n ) ) );
	}

	// tile containing the given point, clamped to the tile grid of the zoom level
	public static BaseTileParams getTileNumber( final double lat, final double lon, final int zoom )
	{
		// Example at zoom 1 for lat 0, lon 0: x = floor(0.5 * 2) = 1 and y = floor((1 - ln(1)/π) /
		// 2 * 2) = 1, giving tile (1,1).
		int xtile = (int) Math.floor( ( lon + 180 ) / 360 * ( 1 << zoom ) );
		int ytile = (int) Math.floor( ( 1 - Math.log( Math.tan( Math.toRadians( lat ) ) + 1 / Math.cos( Math.toRadians( lat ) ) ) / Math.PI ) / 2
				* ( 1 << zoom ) );
		// Clamping keeps edge inputs on the grid: longitude 180 yields 2^zoom and becomes 2^zoom -
		// 1, and latitudes near the poles go to row 0 or the last row.
		if ( xtile < 0 )
			xtile = 0;
		if ( xtile >= ( 1 << zoom ) )
			xtile = ( ( 1 << zoom ) - 1 );
		if ( ytile < 0 )
			ytile = 0;
		if ( ytile >= ( 1 << zoom ) )
			ytile = ( ( 1 << zoom ) - 1 );
		return ( new BaseTileParams( xtile, ytile, zoom ) );
	}

	public static int getTileOverlaSize( int zoom )
	{
		// Tiles per axis, 2^zoom, e.g. 8 at zoom 3.
		return (int) Math.round( Math.pow( 2, zoom ) );
	}

	public static int roundedZoom( float rawZoom )
	{
		// Truncates toward zero, so 7.9 gives 7.
		return (int) rawZoom;
	}

	public static BaseTileParams isGeoPointBelongsToTile( LatLng latLng, int x, int y, int zoom )
	{

		// получить границы тайла
		BoundingBox bounds = tile2boundingBox( x, y, zoom );

		// Bounds run from the tile's south-west corner to its north-east corner.
		LatLngBounds latLngBounds = new LatLngBounds( new LatLng( bounds.south, bounds.west ), new LatLng( bounds.north, bounds.east ) );

		if ( latLngBounds.contains( latLng ) )
		{
			return new BaseTileParams( x, y, zoom );
		}
		else
		{
			return null;
		}
	}

	public static BaseTileParams getBaseTileParams( LatLng latLng, VisibleRegion mapVisibleRegion, int zoom )
	{
		BaseTileParams result = null;
		TileRect tileRect = getTileRect( mapVisibleRegion, zoom );

		BaseTileParams northEastTileParams = tileRect.getNorthEastTile();
		BaseTileParams southWestTileParams = tileRect.getSouthWestTile();
		// Scans columns west to east and rows north to south and returns the first tile that
		// contains the point. It returns null if none does, including when the west column lies
		// east of the east column.
		for ( int x = southWestTileParams.myX; x <= northEastTileParams.myX; x++ )
		{
			for ( int y = northEastTileParams.myY; y <= southWestTileParams.myY; y++ )
			{
				BaseTileParams isGeoPointBelongsToTile = isGeoPointBelongsToTile( latLng, x, y, zoom );
				if ( isGeoPointBelongsToTile != null )
				{
					return isGeoPointBelongsToTile;
				}
			}
		}

		return result;
	}

}
