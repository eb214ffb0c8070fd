/*
 * Completes synchronously inside doStart; if the runnable throws, done() is never reached.
 */
package rs.lib.task;

/**
 * Runs the runnable when started and is done when it returns.
 */
public class RunnableTask extends Task {
	private Runnable myRunnable;

	public RunnableTask(Runnable runnable) {
		myRunnable = runnable;
	}

	@Override
	protected void doStart() {
		myRunnable.run();
		done();
	}
}
