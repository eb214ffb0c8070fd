/*
 * Repeating timer that posts its ticks to the thread controller it keeps for its lifetime. Each
 * tick posts the next one, and the field that holds the pending Runnable decides which post may
 * still fire. Elapsed time adds up the running spans across stops and starts.
 */
package rs.lib.util;

import android.os.Looper;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Dispatches onTick every delay ms on the controller of the thread that created it (the main
 * thread's when that thread has none). A repeat count of 0 repeats until stop(); otherwise the
 * timer stops itself after that many ticks.
 */
public class Timer {
	/**
	 * Each new timer takes the next value as its uin.
	 */
	private static int ourUin = 0;

	public Signal onTick = new Signal();
	public int uin = ourUin++;
	public String name;

	private long myDelay;
	private int myRepeatCount;
	private int myCurrentCount = 0;
	private boolean myIsRunning = false;
	private long myStartMs;
	private long myElapsedMs = 0;
	/**
	 * The only Runnable allowed to tick; null while the timer is stopped.
	 */
	private Runnable myPending;
	private IThreadController myThreadController;

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
		// Captured here, so a timer made on a thread with a controller ticks there wherever
		// start() is called.
		myThreadController = RsThreadManager.getCurrentThreadController();
	}

	public void start() {
		if (myIsRunning) return;
		if (myThreadController == null) myThreadController = RsThreadManager.getCurrentThreadController();
		// The fallback order is the creating thread, then the calling thread, then the main
		// thread.
		if (myThreadController == null) myThreadController = RsThreadManager.getThreadController(Looper.getMainLooper().getThread());
		if (myThreadController == null) {
			D.severeStackTrace("Timer.start(), no thread controller, name=" + name);
			return;
		}
		myIsRunning = true;
		myStartMs = System.currentTimeMillis();
		schedule();
	}

	public void stop() {
		if (!myIsRunning) return;
		myIsRunning = false;
		// Clearing myPending makes the Runnable already posted return without ticking.
		myPending = null;
		myElapsedMs += System.currentTimeMillis() - myStartMs;
	}

	/**
	 * Stops the timer and sets the tick count and the elapsed time back to 0.
	 */
	public void reset() {
		stop();
		// Without a reset the count carries over: a timer stopped after tick 2 of 3 and started
		// again ticks once more and then stops.
		myCurrentCount = 0;
		myElapsedMs = 0;
	}

	public void setPlay(boolean value) {
		if (value) start();
		else stop();
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * A running timer waits the new delay from now for its next tick.
	 */
	public void setDelay(long value) {
		myDelay = value;
		if (myIsRunning) schedule();
	}

	public long getDelay() {
		return myDelay;
	}

	public void setRepeatCount(int value) {
		myRepeatCount = value;
	}

	public int getCurrentCount() {
		return myCurrentCount;
	}

	/**
	 * Running time since the last reset, stopped periods not counted.
	 */
	public long getElapsedMs() {
		return myElapsedMs + (myIsRunning ? System.currentTimeMillis() - myStartMs : 0);
	}

	private void schedule() {
		// Only the latest scheduled runnable may tick, so a stop or reschedule drops the others.
		Runnable r = new Runnable() {
			public void run() {
				if (myPending != this) return;
				myPending = null;
				// The timer is stopped or rescheduled before the dispatch, so a listener's stop()
				// also cancels the next tick, and the last tick is still dispatched after its
				// stop().
				myCurrentCount++;
				if (myRepeatCount > 0 && myCurrentCount >= myRepeatCount) stop();
				else schedule();
				Event e = new Event("tick");
				e.setTarget(Timer.this);
				onTick.dispatch(e);
			}
		};
		myPending = r;
		myThreadController.postDelayed(r, myDelay);
	}
}
