/*
 * Loads one image into a PixelBuffer on a background thread and hands the result back to the
 * thread that runs the task. doStart registers the task with BitmapManager and then starts a
 * thread running LoadRunnable. LoadRunnable decodes either natively (PNG assets) or through
 * BitmapFactory, then queues onLoadFinish on the task's thread controller. onLoadFinish passes the
 * pixels to the manager before completing the task, so finish listeners find the bitmap already
 * cached; after done() the task drops its own reference. BitmapManager.instantiate must have run
 * before start, otherwise the task fails at once.
 */
package rs.lib.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import rs.lib.D;
import rs.lib.gl.TextureUtil;
import rs.lib.task.Task;
import rs.lib.util.RsUtil;

public class BitmapLoadTask extends Task {
    private static long ourBenchTime = 0;

    static {
        // Supplies the native load method used for PNG assets; the library is loaded once, when
        // the class is initialised.
        System.loadLibrary("rslib");
    }


    private LoadRunnable myLoadRunnable;

    /**
     * When false, every image goes through the BitmapFactory path, PNG assets included.
     */
    static public boolean nativeLoad = true;
    private PixelBuffer myBitmap;
    private String myPath;
    private boolean myIsAssetsPath;

    public BitmapLoadTask(String path, boolean isAssetsPath) {
        myPath = path;
        myIsAssetsPath = isAssetsPath;
    }

    @Override
    protected void doStart () {
        BitmapManager m = BitmapManager.geti();
        if (m == null) {
            errorFinish(new Exception("BitmapManager is not initialized yet"));
            return;
        }
        // Records this task on the manager entry for its key, so other requests for the same path
        // can find and join it instead of starting a second load.
        BitmapManager.geti().onLoadTaskStart(this);
        Context cx = BitmapManager.geti().getContext();
        AssetManager am = cx.getAssets();
        myLoadRunnable = new LoadRunnable(am, myPath);
        // Both counters appear in the thread-creation failure message; the running count is
        // decremented again in onLoadFinish.
        D.threadTotalCount++;

        D.threadRunningCount++;
        try {
            Thread t = new Thread(myLoadRunnable);
            t.start();
        }
        catch (OutOfMemoryError err) {
            // Thread creation can fail with OutOfMemoryError when too many loader threads exist;
            // it is rethrown with the counters to show how many were running.
            throw new RuntimeException(
                    "Looks like too many download threads, running=" + D.threadRunningCount + ", total=" + D.threadTotalCount + "\ncaused by " + RsUtil.formatStackTrace(err));
        }


    }

    private void onLoadFinish (PixelBuffer bitmap, final Exception error) {
        D.threadRunningCount--;

        // A cancelled task keeps nothing: the pixels are released here, and the manager is still
        // notified, though it ignores cancelled tasks.
        if (myIsCancelled) {
            if (bitmap != null) {
                bitmap.release();
                if (D.TRACE_TEXTURE_MANAGEMENT) D.p("bitmap released " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000 + " MB, path=" + myPath);
                bitmap = null;
            }

            myBitmap = bitmap;
            BitmapManager.geti().onLoadTaskFinish(BitmapLoadTask.this);

            return;
        }

        myBitmap = bitmap;
        // Must run before done(), so the manager already holds the pixels when the finish
        // listeners run.
        BitmapManager.geti().onLoadTaskFinish(BitmapLoadTask.this);

        if (bitmap == null) {
            errorFinish(error);
        }
        else {
            done();
            // Ownership has passed to the manager, so the task stops referring to the pixels once
            // its listeners have read them.
            myBitmap = null;
        }
    }

    public String getPath () {
        return myPath;
    }

    public boolean isAssetsPath () {
        return myIsAssetsPath;
    }

    public PixelBuffer getBitmap () {
        return myBitmap;
    }

    private static native void load (AssetManager assetManager, IntBuffer pixels, String path);


    private class LoadRunnable implements Runnable {
        private String myPath;
        private AssetManager myAssetManager;
        private PixelBuffer myBitmap;
        public LoadRunnable (AssetManager assetManager, String path) {
            myAssetManager = assetManager;
            myPath = path;

        }

        public void run () {
            // Only the native path needs the PNG check, because it reads the size from a PNG
            // header; other files and non-asset paths use BitmapFactory.
            boolean isPng = myPath.endsWith(".png");
            if (nativeLoad && isPng && myIsAssetsPath) myBitmap = loadNative();
            else {
                myBitmap = loadJava();
            }

            // Decoding ran on the worker thread, but completion is queued back to the task's
            // thread controller; a null result becomes an "Unknown error".
            myThreadController.queueEvent(new Runnable() {
                @Override
                public void run () {
                    RuntimeException error = null;
                    if (myBitmap == null) error = new RuntimeException("Unknown error");
                    onLoadFinish(myBitmap, error);
                }
            });



        }

        private PixelBuffer loadNative () {
            InputStream is = null;

            // The first 24 bytes cover the 8-byte PNG signature and the IHDR chunk length and type
            // (4 bytes each), then width at offsets 16–19 and height at 20–23. Example: bytes 00
            // 00 01 00 give a width of 256.
            byte[] header = new byte[24];
            IOException readError = null;

            try {
                is = myAssetManager.open(myPath);
                is.read(header, 0, header.length);
            }
            catch (IOException e) {
                readError = e;
                D.severe("PNG load error, path=" + myPath + ", e...\n" + e.getMessage());
            }
            finally {
                try {
                    // The stream only serves the header read; the native load opens the asset
                    // again by path.
                    if (is != null) is.close();
                }
                catch (IOException e) {
                    D.severe("PNG load error, path=" + myPath + ", e...\n" + e.getMessage());
                }
            }

            PixelBuffer bitmap = null;
            if (readError == null) {
                // PNG IHDR width and height, big-endian
                int width = (header[16] & 0xff) << 24 | (header[17] & 0xff) << 16 | (header[18] & 0xff) << 8 | header[19] & 0xff;
                int height = (header[20] & 0xff) << 24 | (header[21] & 0xff) << 16 | (header[22] & 0xff) << 8 | header[23] & 0xff;

                try {
                    bitmap = PixelBuffer.create(width, height);
                }
                catch (OutOfMemoryError e) {
                    D.severe("PNG load error, path=" + myPath + ", e...\n" + e.getMessage());
                    // If the buffer can't be allocated, null is returned and the task finishes
                    // with the generic error.
                    return bitmap;
                }

                // Native code fills the pre-sized pixel buffer in place.
                load(myAssetManager, bitmap.getPixels(), myPath);
            }

            return bitmap;

        }

        /**
         * If either decode returns null, no PixelBuffer is created and null is returned; only
         * IOException is caught here.
         */
        private PixelBuffer loadJava () {
            PixelBuffer bitmap = null;
            Bitmap androidBitmap = null;

            try {
                if (myIsAssetsPath) {
                    InputStream is = myAssetManager.open(myPath);
                    androidBitmap = BitmapFactory.decodeStream(is);
                }
                else {

                    androidBitmap = BitmapFactory.decodeFile(myPath);
                }

                if (androidBitmap != null) {
                    bitmap = TextureUtil.createPixelBufferFromBitmap(androidBitmap);
                    // The Android bitmap is recycled once its pixels are copied, leaving the
                    // PixelBuffer as the only copy.
                    androidBitmap.recycle();
                }
            }
            catch (IOException e) {
                D.severe("bitmap not found, path: \"" + myPath + "\"", e);
            }

            return bitmap;
        }

    }

}
