/*
 * Fetches a tile image over HTTP into a byte array.
 */
package yo.lib.radar.tile.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils
{
	/**
	 * Downloads the image at url on the calling thread; null when the request fails or the answer is
	 * not 200.
	 */
	public static byte[] getTileImage( String url )
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL( url ).openConnection();
			// Any answer but 200 gives null without reading the body.
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 8192 ];
			// Reads 8 KB at a time until the stream ends, whatever the image size.
			for ( int n; ( n = in.read( buffer ) ) != -1; )
			{
				out.write( buffer, 0, n );
			}
			in.close();
			return out.toByteArray();
		}
		catch ( IOException e )
		{
			// Network and read failures give null, the same as a bad answer, so callers cannot
			// tell them apart.
			return null;
		}
		finally
		{
			if ( connection != null )
			{
				// Runs on every path, including the early null returns.
				connection.disconnect();
			}
		}
	}
}
