/*
 * Downloads the body of a URL on a new thread into a byte array and reports progress through
 * URLLoaderEvents. load stores the address, counts the thread in D's counters and starts the
 * shared runnable. That runnable fires onLoaderStart, then onLoaderProgress after each buffer
 * read, and ends with onLoaderComplete or onLoaderIOError. Every event goes through the thread
 * controller captured when the loader was built, and getData is meant to be read after
 * onLoaderComplete.
 */
package rs.lib.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.D;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;

public class URLLoader extends EventDispatcher {
   private String myUrlString;
   private byte[] myData;
   private int myTotalBytes;
   private int myLoadedBytes;
   private Runnable myLoadRunnable = new Runnable() {
      @Override
      public void run() {
      	   InputStream is = null;
           ByteArrayOutputStream baos = null;
           // The start event is sent from the worker thread before any connection is tried, so
           // listeners see it even when the URL is malformed.
           dispatchEvent(new URLLoaderEvent("onLoaderStart"), myThreadController);
      	   
            try {
                  URL myUrl = new URL(myUrlString);
                  // Open connection to URL
                  HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
                  // time limit of 10 seconds on the web connection
                  conn.setReadTimeout(10000);
                  conn.setConnectTimeout(10000);
                  conn.connect();
                  // HttpURLConnection returns -1 when the server sends no length, and that -1 is
                  // passed on as the total in every progress event.
                  myTotalBytes = conn.getContentLength();
                  
                  is = new BufferedInputStream(conn.getInputStream());
                  baos = new ByteArrayOutputStream();
                  copy(is, baos);
                  // myData is assigned only on success, so after an error it keeps its earlier
                  // value, which is null for a loader that has never finished.
                  myData = baos.toByteArray();
                  
                  dispatchEvent(new URLLoaderEvent("onLoaderComplete"), myThreadController);
                  
            } catch(SecurityException e) {
                  // Security failures are reported with the same event name as I/O failures, so
                  // listeners tell them apart only by the attached exception.
                  dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
            } catch (IOException e) {
                  dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
            } finally {
                // Both streams are closed whatever the outcome, and any exception from close is
                // dropped so the error event already sent stays the only report.
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) { }            	
                }
                if(baos != null) {
                    try {
                    	baos.close();
                    } catch (IOException e) { }            	
                }
            }
            // This undoes the increment made in load; it runs after the event for the outcome has
            // been dispatched.
            D.threadRunningCount -= 1;
      }
   };
   /**
    * The controller is taken on the constructing thread and handed to every dispatchEvent call
    * made from the worker thread.
    */
   private final IThreadController myThreadController;
   
   public URLLoader() {
     myThreadController = RsThreadManager.getCurrentThreadController();
   }
   
   /**
    * Each call starts a new thread that runs the same runnable and writes the same fields, so
    * overlapping calls on one loader share myUrlString, myData and myLoadedBytes.
    */
   public void load(String url) {
      myUrlString = url;
      D.threadTotalCount += 1;
      D.threadRunningCount += 1;
      try{
    	  new Thread(myLoadRunnable).start();
      } catch (OutOfMemoryError e){
    	  // A failed thread start is turned into a RuntimeException whose message carries both
    	  // counters and the stack trace of the memory error.
    	  throw new RuntimeException("Looks like too many download threads, running="+D.threadRunningCount+", total="+D.threadTotalCount+"\ncaused by "+RsUtil.formatStackTrace(e));
      }
   }
   
   public void close() {
   }
   
   public byte[] getData() {
      return myData;
   }
   
   private void copy(InputStream input, OutputStream output) throws IOException {
      byte[] buffer = new byte[4096];
      int n = 0;
      // read returns -1 only at end of stream; a 10000-byte body read in full 4096-byte chunks
      // gives progress events at 4096, 8192 and 10000.
      while (-1 != (n = input.read(buffer))) {
         // myLoadedBytes is a field and is never reset here, so the count keeps growing across
         // repeated load calls.
         myLoadedBytes += n;
         output.write(buffer, 0, n);
         dispatchEvent(new URLLoaderEvent("onLoaderProgress", myLoadedBytes, myTotalBytes), myThreadController);
      }
   }
}
