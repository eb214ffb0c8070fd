/*
 * Keeps a reference-counted cache of decoded PixelBuffers, one entry per path key, shared by all
 * requests for the same image. requestBitmap adds a reference and may return null while the image
 * is not yet loaded. A BitmapLoadTask links itself to the entry with onLoadTaskStart and stores
 * its result with onLoadTaskFinish. releaseBitmap drops a reference and, at zero, cancels any
 * pending load, releases the pixels and removes the entry. Entry methods are synchronized because
 * load and request tasks reach them from different threads.
 */
package rs.lib.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.RsSystemContext;

public class BitmapManager {
    /**
     * Null until instantiate is called; geti returns it as is.
     */
    private static BitmapManager ourInstance;


    /**
     * Prefixing asset keys keeps an asset and a file with the same path string in separate
     * entries: "a.png" as an asset becomes "assets:a.png".
     */
    private static final String ASSETS_KEY_PREFIX = "assets:";
    static int dumpCount = 0;
    private Map<String, BitmapItem> myKeyToItem = new HashMap<String, BitmapItem>();
    private Context myContext;

    private BitmapManager(Context context) {
        myContext = context;
    }

    public static void instantiate (Context context) {
        ourInstance = new BitmapManager(context);
    }

    public synchronized PixelBuffer requestBitmap(String path, boolean isAssetsPath) {
        String key = createKey(path, isAssetsPath);
        BitmapItem item = myKeyToItem.get(key);

        if (item == null) {
            item = new BitmapItem();
            myKeyToItem.put(key, item);
        }

        // The count rises even when no bitmap exists yet, so every request, loaded or not, needs
        // one matching releaseBitmap.
        item.requestCount++;
        if (D.TRACE_TEXTURE_MANAGEMENT) D.p("requestBitmap(), path=" + path + ", counter=" + item.requestCount);

        return item.bitmap;
    }

    public synchronized PixelBuffer getBitmap(String path, boolean isAssetsPath) {
        String key = createKey(path, isAssetsPath);

        BitmapItem item = myKeyToItem.get(key);

        return item == null ? null : item.bitmap;
    }

    public synchronized BitmapLoadTask findLoadTask(String path, boolean isAssetsPath) {
        String key = createKey(path, isAssetsPath);
        BitmapItem ldata = myKeyToItem.get(key);
        return ldata == null ? null : ldata.task;
    }

    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = createKey(task.getPath(), task.isAssetsPath());

        BitmapItem ldata = myKeyToItem.get(key);
        if (ldata == null) {
            D.severeStackTrace("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
        }
        else {
            ldata.task = task;
        }
    }


    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        // A cancelled task has already released its pixels in BitmapLoadTask.onLoadFinish, so
        // there is nothing to store.
        if (task.isCancelled()) return;

        String key = createKey(task.getPath(), task.isAssetsPath());

        BitmapItem ldata = myKeyToItem.get(key);
        // This is reached when releaseBitmap cleared the entry's task and queued its cancel, but
        // the load finished before that cancel ran.
        if (ldata == null || ldata.task != task) {
            // The entry was released while loading, so the loaded pixels are not kept.
            PixelBuffer orphan = task.getBitmap();
            if (orphan != null) orphan.release();
            return;
        }
        PixelBuffer bitmap = task.getBitmap();
        // A failed load leaves the entry without a bitmap; clearing the task lets the next request
        // start a new load.
        if (bitmap != null) ldata.bitmap = bitmap;
        ldata.task = null;
    }

    public synchronized void releaseBitmap(String path, boolean isAssetsPath) {
        String key = createKey(path, isAssetsPath);

        BitmapItem item = myKeyToItem.get(key);
        if (item == null) {
            return;
        }
        // Entries are removed when their count reaches zero, so a count below one means more
        // releases than requests; it is logged and ignored.
        if (item.requestCount < 1) {
            D.severe("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", path=" + path);
            return;
        }
        else {
            item.requestCount--;
        }
        if (D.TRACE_TEXTURE_MANAGEMENT) D.p("releaseBitmap(), path=" + path + ", counter=" + item.requestCount);

        if (item.requestCount == 0) {
            if (item.task != null) {
                // The task reference is cleared now and the cancel is queued to the main thread;
                // if the load finishes first, onLoadTaskFinish no longer finds this entry and
                // releases the result.
                final BitmapLoadTask taskCopy = item.task;
                item.task = null;
                RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                    @Override
                    public void run () {
                        taskCopy.cancel();
                    }
                });
            }

            if (item.bitmap != null) {
                item.bitmap.release();
                if (D.TRACE_TEXTURE_MANAGEMENT) D.p("bitmap released " + item.bitmap.getWidth() + "x" + item.bitmap.getHeight() + ", " + item.bitmap.getWidth() * item.bitmap.getHeight() * 4 / 1000 / 1000 + " MB, path=" + path);
                item.bitmap = null;
            }

            myKeyToItem.remove(key);

        }
    }

    public void dump () {
        // Logs only on every 200th call: calls 0, 200, 400 and so on.
        if ((dumpCount % 200) == 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, BitmapItem> entry : myKeyToItem.entrySet()) {
                BitmapItem item = entry.getValue();
                sb.append(entry.getKey() + "(" + item.requestCount + ") ");
            }
            D.p(sb.toString());
        }
        dumpCount++;
    }

    public Context getContext () {
        return myContext;
    }

    public static BitmapManager geti() {
        return ourInstance;
    }

    private static class BitmapItem {
        public BitmapLoadTask task = null;
        public PixelBuffer bitmap = null;
        public int requestCount = 0;
    }

    public static String createKey (String resId, boolean isAssetsPath) {
        return isAssetsPath ? ASSETS_KEY_PREFIX + resId : resId;
    }
}
