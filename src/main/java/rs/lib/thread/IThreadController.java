/*
 * The main thread and GL thread controllers implement this interface and differ in how queued and
 * delayed work gets run.
 */
package rs.lib.thread;

/**
 * Runs work on one thread: queued work in order, delayed work once its delay has passed.
 */
public interface IThreadController {
	void queueEvent(Runnable runnable);

	void postDelayed(Runnable runnable, long delayMs);

	Thread getThread();

	Deferrer getDeferrer();

	boolean isDisposing();
}
