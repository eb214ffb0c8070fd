/*
 * Builds image-service URLs for map tiles: a tile's column, row and zoom become a projected
 * bounding box, and the query string carries the box, the tile size, the resolution and the time
 * range.
 */
package yo.lib.radar.tile.utils;

import android.graphics.Paint;
import android.renderscript.RenderScript;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.RsSystemContext;
import yo.lib.R;
import yo.lib.radar.utils.Constants;

public class WSUtils
{
	private static final double[] mercatorBounds =
	{ -2.003750834789244E07, 2.003750834789244E07 };
	private static final String BB_SEPARATOR = ",";

	protected static float[] getBounds( int x, int y, int zoom )
	{
		// The span constant is exactly twice the bound, so tiles divide the full span into 2^zoom
		// equal steps; the results are floats, with about seven significant digits.
		float itemSize = (float) ( 4.007501669578488E07 / Math.pow( 2, zoom ) );
		float a = (float) ( mercatorBounds[ 0 ] + x * itemSize );
		float b = (float) ( mercatorBounds[ 0 ] + ( x + 1 ) * itemSize );
		// Rows count down from the upper bound, so row y spans from bound - (y+1)*size up to bound
		// - y*size; at zoom 0 the single tile covers the whole square.
		float c = (float) ( mercatorBounds[ 1 ] - ( y + 1 ) * itemSize );
		float d = (float) ( mercatorBounds[ 1 ] - y * itemSize );
		return new float[]
		{ a, b, c, d };
	}

	static int counter = 0;
	static int defaultZoom = 7;

	private static ArrayList pendingList = new ArrayList();

	public static String buildUrlString( int x, int y, int z, long timeMin , long timeMax )
	{
		float[] coords = getBounds( x, y, z );
		StringBuilder builder = new StringBuilder();
		// Box order is west, south, east, north (a, c, b, d).
		builder.append( coords[ 0 ] ).append( BB_SEPARATOR ).append( coords[ 2 ] ).append( BB_SEPARATOR ).append( coords[ 1 ] ).append( BB_SEPARATOR )
				.append( coords[ 3 ] );
		String bbox = builder.toString();


		// The base address comes from a string resource; %2C and %3A are a URL-encoded comma and
		// colon.
		final String result = new StringBuilder()
				.append( RsSystemContext.geti().getContext().getString( R.string.radar_tile_url ) ).append( "?dpi=" )
				.append( Integer.toString( Constants.TILE_DPI ) )
				.append( "&transparent=true&format=png32&bbox=" ).append( bbox ).append( "&bboxSR=102100&imageSR=102100&size=" )
				.append( Integer.toString( Constants.TILE_SIZE ) ).append( "%2C" ).append( Integer.toString( Constants.TILE_SIZE ) )
				.append( "&layers=show%3A3&f=image&time=" ).append(timeMin).append("%2C").append(timeMax)
				.toString();
		return result;
	}

	WeatherTimeLineUtils.Layer layer = WeatherTimeLineUtils.Layer.RAIN;
	private Paint paint = new Paint();

	WeatherTimeLineUtils.LocationCategory locationCategory = WeatherTimeLineUtils.LocationCategory.OTHER;

	RenderScript renderScript = null;
	double latitude = 0;
	double longitude = 0;
	Date date;
	SimpleDateFormat dateFormat;

	private int sequence;

	private long timestamp;


}
