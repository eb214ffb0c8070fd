/*
 * Describes one tile download: its tile parameters, the fetched bytes, finished and success flags,
 * and a listener to tell when it is done.
 */
package yo.lib.radar.tile.request;

import java.util.Locale;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.utils.NetworkUtils;
import yo.lib.radar.tile.utils.WSUtils;

public class Request implements Runnable
{
	private final TileParams myTileParams;
	private boolean myFinished;
	private byte[] myResult;
	private boolean myIsSuccess;
	private RequestListener myListerner;

	public Request( TileParams tileParams )
	{
		myTileParams = tileParams;
	}

	public interface RequestListener
	{
		void onRequestFinished( boolean success, Request request );
	}

	@Override
	public String toString()
	{
		return String.format( Locale.US, "%s", myTileParams );
	}

	public boolean isFinished()
	{
		return myFinished;
	}

	public void setFinished( boolean finished )
	{
		this.myFinished = finished;
	}

	public byte[] getResult()
	{
		return myResult;
	}

	public void setResult( byte[] result )
	{
		this.myResult = result;
	}

	@Override
	public void run()
	{
		// Fetches the image at the tile's URL and reports success when bytes came back; run itself
		// sets neither the finished nor the success flag, which RequestManager sets for the
		// requests it loads.
		myResult = NetworkUtils.getTileImage( getUrl() );
		if ( myListerner != null )
		{
			myListerner.onRequestFinished( myResult != null, this );
		}
	}
	
	public String getUrl()
	{
		// URL from the tile's column, row and zoom plus the period's start and end times.
		return WSUtils.buildUrlString( myTileParams.getX(), myTileParams.getY(), myTileParams.getZoom(), myTileParams.getTimePeriod().getFromTime(),
				myTileParams.getTimePeriod().geTillTime() );
	}

	public RequestListener getListener()
	{
		return myListerner;
	}

	public void setListener( RequestListener listener )
	{
		this.myListerner = listener;
	}

	public boolean isSuccess()
	{
		return myIsSuccess;
	}

	public void setSuccess( boolean success )
	{
		this.myIsSuccess = success;
	}

	public TileParams getTileParams()
	{
		return myTileParams;
	}

}
