/*
 * Queues tasks and hands them to the wrapped executor one at a time, each starting only after the
 * one before has finished. execute and scheduleNext share the deque and myActive under this
 * object's lock.
 */
package yo.lib.radar.tile.request;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another, in order, on the given executor.
 */
public class SerialExecutor implements Executor
{
	private final ArrayDeque<Runnable> myTasks = new ArrayDeque<Runnable>();
	private final Executor myExecutor;
	/**
	 * The task handed on and not yet finished, or null when idle.
	 */
	private Runnable myActive;

	public SerialExecutor( Executor executor )
	{
		myExecutor = executor;
	}

	@Override
	public synchronized void execute( final Runnable task )
	{
		myTasks.add( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					// In finally so the next task starts even when this one throws.
					scheduleNext();
				}
			}
		} );
		// Starts the chain only when idle; otherwise the running task picks this one up when it
		// ends.
		if ( myActive == null )
		{
			scheduleNext();
		}
	}

	private synchronized void scheduleNext()
	{
		myActive = myTasks.poll();
		if ( myActive != null )
		{
			myExecutor.execute( myActive );
		}
	}
}
