/*
 * Holds a runnable and a skip flag that can still be set after queuing; the name argument is not
 * stored.
 */
package rs.lib.thread;

/**
 * A call queued in a Deferrer; a skipped one is passed over when its batch runs.
 */
public class DeferredRunnable {
	private Runnable myRunnable;
	private boolean myIsSkip = false;

	public DeferredRunnable(Runnable runnable, String name) {
		myRunnable = runnable;
	}

	public Runnable getRunnable() {
		return myRunnable;
	}

	public boolean isSkip() {
		return myIsSkip;
	}

	public void setSkip(boolean value) {
		myIsSkip = value;
	}
}
