/*
 * Subclasses supply queueEvent. Delayed work is kept here in two parallel lists sorted by due
 * time: postDelayed may be called from any thread, and tick() drains the lists on the render
 * thread. setThread registers this controller with RsThreadManager for the new thread and
 * unregisters it from the previous one. dispose clears the thread, the pending work and the tick
 * listeners.
 */
package rs.lib.thread;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Controller of a GL render thread. The thread is known once the renderer calls setThread(); each
 * frame calls tick(), which runs the delayed work that is due and then dispatches the tick signal.
 */
public abstract class AbstractGLThreadController implements IThreadController {
	private Thread myThread;
	private boolean myIsDisposing;
	private Deferrer myDeferrer = new Deferrer(this);
	private Signal myOnTickSignal = new Signal();
	private Event myTickEvent = new Event("tick");
	private final List<Long> myDelayedTimes = new ArrayList<Long>();
	private final List<Runnable> myDelayedRunnables = new ArrayList<Runnable>();

	public abstract void queueEvent(Runnable runnable);

	/**
	 * Runs on a tick() at least delayMs from now; entries due together run in the order posted.
	 */
	@Override
	public void postDelayed(Runnable runnable, long delayMs) {
		long time = System.currentTimeMillis() + delayMs;
		synchronized (myDelayedTimes) {
			// Walks back from the end past entries due later and inserts there, so entries with
			// the same time keep their posting order. Times [5, 8, 8] plus a new 8 put it at index
			// 3; a new 6 goes to index 1.
			int i = myDelayedTimes.size();
			while (i > 0 && myDelayedTimes.get(i - 1) > time) i--;
			myDelayedTimes.add(i, time);
			myDelayedRunnables.add(i, runnable);
		}
	}

	public void tick() {
		long now = System.currentTimeMillis();
		while (true) {
			Runnable runnable;
			synchronized (myDelayedTimes) {
				// now is read once, so work posted during this loop runs in this tick only if it
				// is due by that time. The lock is released before run(), so a runnable may call
				// postDelayed without blocking.
				if (myDelayedTimes.isEmpty() || myDelayedTimes.get(0) > now) break;
				myDelayedTimes.remove(0);
				runnable = myDelayedRunnables.remove(0);
			}
			runnable.run();
		}
		// Tick listeners run after all due delayed work, and the same event object is reused every
		// frame.
		myOnTickSignal.dispatch(myTickEvent);
	}

	public Signal getOnTickSignal() {
		return myOnTickSignal;
	}

	public void setThread(Thread thread) {
		if (myThread != null) RsThreadManager.unregister(myThread, this);
		myThread = thread;
		if (thread != null) RsThreadManager.register(thread, this);
	}

	@Override
	public Thread getThread() {
		return myThread;
	}

	@Override
	public Deferrer getDeferrer() {
		return myDeferrer;
	}

	public void setDisposing(boolean value) {
		myIsDisposing = value;
	}

	@Override
	public boolean isDisposing() {
		return myIsDisposing;
	}

	public void dispose() {
		setThread(null);
		synchronized (myDelayedTimes) {
			myDelayedTimes.clear();
			myDelayedRunnables.clear();
		}
		myOnTickSignal.removeAll();
	}
}
