/*
 * Immutable tile position on the map grid; the fields are public final and also have getters, and
 * toString prints all three.
 */
package yo.lib.radar.tile.utils;

import java.util.Locale;

/**
 * Position of a map tile: column, row (from the north) and zoom.
 */
public class BaseTileParams
{
	public final int myX;
	public final int myY;
	public final int myZoom;

	public BaseTileParams( int x, int y, int zoom )
	{
		myX = x;
		myY = y;
		myZoom = zoom;
	}

	public int getX()
	{
		return myX;
	}

	public int getY()
	{
		return myY;
	}

	public int getZoom()
	{
		return myZoom;
	}

	@Override
	public String toString()
	{
		return String.format( Locale.US, "x=%d, y=%d, zoom=%d", myX, myY, myZoom );
	}
}
