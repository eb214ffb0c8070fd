/*
 * Base for queued actions: the queue turns delay into the due time ms, and subclasses implement
 * run(), which is told whether the action was cancelled.
 */
package rs.lib.time;

/**
 * An action for TimerQueue, due delay ms after it is inserted. run(true) means it was cancelled.
 */
public abstract class TimerQueueEvent {
	public long delay;
	/** Due time on the queue's clock, set by TimerQueue.insertEvent(). */
	public long ms;

	public TimerQueueEvent(long delay) {
		this.delay = delay;
	}

	public abstract void run(boolean cancelled);
}
