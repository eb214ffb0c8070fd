/*
 * Obtains a shared bitmap for one path through BitmapManager, holding one reference for the task.
 * If the manager already holds the pixels, the task finishes at once. Otherwise, on the main
 * thread, it joins a load already linked to the entry or starts a new BitmapLoadTask and waits for
 * its finish signal. Cancel or releaseBitmap gives the reference back.
 */
package rs.lib.bitmap;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class BitmapRequestLoadTask extends Task {
    private String myPath;
    private boolean myIsAssetsPath;
    private PixelBuffer myBitmap;
    private BitmapLoadTask myLoadTask;

    public BitmapRequestLoadTask(String path, boolean isAssetsPath) {
        myPath = path;
        myIsAssetsPath = isAssetsPath;
    }

    @Override
    protected void doStart () {
        myBitmap = BitmapManager.geti().requestBitmap(myPath, myIsAssetsPath);
        if (myBitmap != null) {
            done();
            return;
        }


        RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
            @Override
            public void run () {

                // Runs on the main thread, so a load task started by another request is found here
                // and joined rather than duplicated.
                BitmapLoadTask loadTask = BitmapManager.geti().findLoadTask(myPath, myIsAssetsPath);
                if (loadTask != null) {
                    loadTask.onFinishSignal.add(onLoadFinish);
                }
                else {
                    // Rechecked because a load may have finished between the request in doStart
                    // and this queued step.
                    myBitmap = BitmapManager.geti().getBitmap(myPath, myIsAssetsPath);
                    if (myBitmap != null) {
                        done();
                        return;
                    }

                    loadTask = new BitmapLoadTask(myPath, myIsAssetsPath);
                    loadTask.onFinishSignal.add(onLoadFinish);
                    // Only a task started here is kept for cancelling; a joined task is left to
                    // the manager, which cancels it when the last reference goes.
                    myLoadTask = loadTask;
                    myLoadTask.start();
                }
            }
        });

    }

    @Override
    protected void doCancel () {
        // Releases the reference taken in doStart at once; the load task's cancel is queued to the
        // main thread.
        BitmapManager.geti().releaseBitmap(myPath, myIsAssetsPath);

        RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
            @Override
            public void run () {

                if (myLoadTask != null) myLoadTask.cancel();
            }
        });
    }

    private EventListener onLoadFinish = new EventListener() {
        @Override
        public void onEvent (Event event) {
            BitmapLoadTask task = (BitmapLoadTask) ((TaskEvent) event).getTask();
            task.onFinishSignal.remove(this);

            if (task.isCancelled()) return;

            // Read now because the load task sets its bitmap to null right after done(), so a
            // later read in the queued runnable could see null.
            final PixelBuffer bitmap = task.getBitmap();
            final Exception error = task.getError();

            Runnable fun = new Runnable() {
                @Override
                public void run () {
                    myLoadTask = null;
                    myBitmap = bitmap;

                    if (error != null) {
                        errorFinish(error);
                    }
                    else if (bitmap == null) throw new RuntimeException("bitmap missing, myPath=" + myPath);
                    else {
                        if (!myIsCancelled) {
                            done();
                        }
                    }
                }
            };

            // Completion always runs on this task's own thread, either directly or queued.
            if (Thread.currentThread() != myThread) myThreadController.queueEvent(fun);
            else {
                fun.run();
            }


        }
    };

    public PixelBuffer getBitmap () {
        return myBitmap;
    }

    public void releaseBitmap () {
        BitmapManager.geti().releaseBitmap(myPath, myIsAssetsPath);
        myBitmap = null;
    }

    @Override
    public String toString () {
        String res = super.toString();
        res += ", myPath=" + myPath;
        return res;
    }
}
