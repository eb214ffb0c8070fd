/*
 * Handler bound to the main looper that delivers Interval results to a ResultListener on the UI
 * thread. The listener is held through a weak reference, so a message that arrives after the
 * listener has been collected is dropped instead of keeping it alive.
 */
package com.network.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.network.listener.ResultListener;
import com.network.model.Interval;

import java.lang.ref.WeakReference;

public class MainHandler extends Handler {
    private final WeakReference<ResultListener> callback;

    public MainHandler(ResultListener callback) {
        super(Looper.getMainLooper());
        this.callback = new WeakReference<ResultListener>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        //notify callback
        ResultListener callback = this.callback.get();

        switch (msg.what) {
            // message carrying an Interval result
            case 1:
                if (callback != null) {
                    // A message with what 1 must carry an Interval in obj, or this cast throws.
                    Interval interval = (Interval) msg.obj;
                    callback.onResult(interval.start, interval.end);
                }
                break;
            default:
                super.handleMessage(msg);
        }

    }
}
