/*
 * Loads groups of tile requests through the Network library and reports each completion to a
 * single listener. sendRequestGroup takes that listener from the group's first request, points
 * every request at this manager instead and starts one bitmap load per request on a SerialExecutor
 * that wraps a fixed pool. Each response becomes PNG bytes stored in the request, and each failure
 * gets the error tile image. The in-flight count drops before the completion is passed on.
 */
package yo.lib.radar.tile.request;

import android.graphics.Bitmap;

import com.network.Network;
import com.network.error.LoadException;
import com.network.listener.BitmapListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RequestManager implements Request.RequestListener
{
	public static final String LOG_TAG = Constants.LOG_TAG + "::" + RequestManager.class.getSimpleName();

	private final ThreadPoolExecutor myThreadPoolExecutor;
	private final SerialExecutor mySerialExecutor;

	private final ArrayBlockingQueue<String> myRequestGroupQueue;
	private final Map<String, List<Request>> myRequestGroups;
	private final ArrayList<Request> myRunningRequests;
	private byte[] myErrorTileImageData;

	private volatile int myProcessingRequests = 0;
	private Request.RequestListener myListener;
	
	public RequestManager()
	{
		final BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>( 8000, true );
		myRequestGroupQueue = new ArrayBlockingQueue<String>( 100, true );
		myRequestGroups = new HashMap<String, List<Request>>();
		myRunningRequests = new ArrayList<Request>();
		// Six core and six maximum threads keep the pool size fixed; the bounded fair queue of
		// 8000 holds waiting tasks and is what cancelAll empties.
		myThreadPoolExecutor = new ThreadPoolExecutor( 6, 6, 30, TimeUnit.SECONDS, blockingQueue );
		mySerialExecutor = new SerialExecutor( myThreadPoolExecutor );
	}

	public void sendRequestGroup( List<Request> requests )
	{
		if ( requests.size() > 0 )
		{
			Logger.v( LOG_TAG, "sendRequestGroup: period=%s, count=%d", requests.get( 0 ).getTileParams().getTimePeriod(), requests.size() );

			// Replaces the listener of any earlier group, so completions of all still-running
			// requests go to the latest group's first listener.
			myListener = requests.get( 0 ).getListener();

			for ( int i = 0; i < requests.size(); i++ )
			{
				// Each request reports back here so the counter can drop before the outer listener
				// sees it.
				requests.get( i ).setListener( this );
				loadRequest( requests.get( i ) );
			}
		}
		
	}
	
	private void loadRequest(final Request request)
	{
		
		// Counted before the load starts, so getRequestCount also includes requests still waiting
		// in the queue.
		myProcessingRequests++;
		final BitmapListener listener = new BitmapListener()
		{
			@Override
			public void onResponse( Bitmap bitmap )
			{
				boolean success = true;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    // The quality value is ignored for PNG, which is lossless.
			    bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
			    byte[] bitmapData = stream.toByteArray();
				// Test mode, off by default: with interval 2, every second response is reported as
				// a failure and its result stays unset.
				if ( myIsTestingErrors )
				{
					myErrorCounter++;
					if ( myErrorCounter == myErrorInterval )
					{
						myErrorCounter = 0;
						success = false;
					}
					else
					{
						request.setResult( bitmapData );
					}
				}
				else
				{
					request.setResult( bitmapData );

				}
				request.setSuccess( success );
				onRequestFinished( success, request );
			}

			@Override
			public void onError(LoadException anError) 
			{
				// Failed loads carry the error tile bytes, which stay null until setErrorTileImage
				// is called.
				request.setResult( myErrorTileImageData );
				request.setSuccess( false );
				onRequestFinished( false, request );
			}
		};
		Network.get( request.getUrl() )
			.setExecutor( mySerialExecutor )
			.build().getAsBitmap( listener );
	}

	public synchronized void cancelAll()
	{
		Logger.v( LOG_TAG, "cancelAll: " );
		Network.cancelAll();
		myThreadPoolExecutor.getQueue().clear();
		myRequestGroupQueue.clear();
		myRequestGroups.clear();
		myRunningRequests.clear();
	}

	public synchronized int getRequestCount()
	{
		return myProcessingRequests;
	}

	@Override
	public void onRequestFinished( boolean success, Request request )
	{
		Logger.v( LOG_TAG, "onRequestFinished: request=%s", request );
		request.setFinished( true );
		synchronized ( this )
		{
			myProcessingRequests--;
		}

		if ( myListener != null )
		{
			myListener.onRequestFinished( success, request );
		}
	}

	private boolean myIsTestingErrors = false;
	private int myErrorInterval = 2;
	private int myErrorCounter = 0;

	public void setErrorTileImage( byte[] errorTileImage )
	{
		 myErrorTileImageData = errorTileImage;
	}

}
