/*
 * Notices when the thread was held up for over a minute, such as after device sleep. It posts a
 * callback every 500 ms and compares wall-clock times between runs; a gap of more than a minute
 * dispatches onWakeup.
 */
package rs.lib;

import android.os.Handler;

import rs.lib.event.Signal;

public class DozeModeWakeupTracker {

    private static long PING_DELAY_MS = 500;
    public Signal onWakeup = new Signal();

    private Handler myHandler;
    private long myLastPingTime;

    public DozeModeWakeupTracker() {
        // Handler() binds to the calling thread's Looper, so the tracker must be built on a thread
        // that has one.
        myHandler = new Handler();
    }

    public void start() {
        myLastPingTime = System.currentTimeMillis();
        myHandler.removeCallbacks(onDelayedPing);
        myHandler.postDelayed(onDelayedPing, PING_DELAY_MS);
    }

    private void finish() {
        myHandler.removeCallbacks(onDelayedPing);
    }

    private Runnable onDelayedPing = new Runnable() {
        @Override
        public void run() {
            ping();
            long now = System.currentTimeMillis();
            long delta = now - myLastPingTime;
            myLastPingTime = now;
            if (delta > 60 * 1000) onWakeup.dispatch(null);
            // Reposts itself until the callback is removed.
            myHandler.postDelayed(this, PING_DELAY_MS);
        }
    };

    private void ping() {
    }
}
