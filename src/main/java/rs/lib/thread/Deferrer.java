/*
 * Runs deferred functions in batches on one controller thread. add appends to myQueue and, unless
 * a batch is already scheduled or running, queues myApplyRunnable on the controller once. That
 * runnable's validate drains the queue in rounds, because running functions may add more entries.
 * cancel removes an entry that is still waiting and marks a matching entry of the running batch to
 * be skipped. Calls are expected on the controller's thread and are logged when made from another
 * thread.
 */
package rs.lib.thread;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;

public class Deferrer {
	private List<DeferredRunnable> myQueue = new ArrayList<DeferredRunnable>();
	private List<DeferredRunnable> myRunningQueue = new ArrayList<DeferredRunnable>();
	private boolean myIsValidating = false;
	private boolean myIsApplyPending = false;
	private IThreadController myThreadController;
	
	
	public Deferrer(IThreadController threadController) {
		super();
		myThreadController = threadController;
	}
	
	public void add(Runnable function, String name)
	{
		if (!myThreadController.isDisposing() && myThreadController.getThread() != Thread.currentThread()) D.severe("Deferrer.add() wrong thread=" + Thread.currentThread()  + ", my=" + myThreadController.getThread());
		
		DeferredRunnable dr = new DeferredRunnable(function, name);
		myQueue.add(dr);
		// While validating, new entries are picked up by the validate loop itself, so no extra
		// apply is queued.
		if (!myIsApplyPending && !myIsValidating) 
		{
			myIsApplyPending = true;
			myThreadController.queueEvent(myApplyRunnable);
		}
	}
	
	public void cancel(Runnable function)
	{
		if (!myThreadController.isDisposing() && myThreadController.getThread() != Thread.currentThread()) D.severe("Deferrer.cancel() wrong thread=" + Thread.currentThread() + ", my=" + myThreadController.getThread());
		
		int i;
		int ni = myRunningQueue.size();
		for (i = 0; i < ni; i++) 
		{
			DeferredRunnable dr = myRunningQueue.get(i);
			// Matched by identity, so a runnable cancels only its own entry, and only the first
			// match in each list is handled.
			if (function == dr.getRunnable())
			{
				dr.setSkip(true);
				break;
			}
		}

		int idx = -1;
		ni = myQueue.size();
		for (i = 0; i < ni; i++)
		{
			DeferredRunnable dr = myQueue.get(i);
			if (function == dr.getRunnable()) 
			{
				idx = i;
				break;
			}
		}
		
		if (idx == -1) return;
		myQueue.remove(idx);
	}
	
	public void apply()
	{
		myThreadController.queueEvent(myApplyRunnable);
	}
	
	private Runnable myApplyRunnable = new Runnable()
	{
		public void run ()
		{
			// Cleared before draining so that an add arriving from a later event schedules a new
			// apply.
			myIsApplyPending = false;
			validate();
		}
	};
	
	private void validate()
	{
		myIsValidating = true;
		int n = 0;
		// Each round runs what was queued before it, and functions that add more cause another
		// round, up to 121 rounds. Example: if each run adds one new entry for six rounds, n
		// reaches 7 and the "many steps" warning is logged.
		while (myQueue.size() != 0)
		{
			n++;
			processQueue();
			if (n > 120)
			{
				break;
			}
		}
		myIsValidating = false;
		
		if (myQueue.size() != 0) 
		{
			D.severe("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + myQueue.size());
			// This extra round runs outside the validating state, so any entries it adds schedule
			// a fresh apply.
			processQueue();
			D.p("after fix, myQueue.length=" + myQueue.size());
		}
		if (n > 120)
		{
			D.severe("Deferrer.apply(), too many steps, program is unstable, n=" + n);
		}
		else if (n > 5)
		{
			D.severe("Deferrer.apply(), many steps, be careful, n=" + n);
		}
	}
	
	private void processQueue()
	{
 		// Swapping in a fresh list lets functions add entries for the next round while this one is
 		// iterated, and myRunningQueue lets cancel mark entries of this round as skipped.
 		List<DeferredRunnable> q = myQueue;
		myQueue = new ArrayList<DeferredRunnable>();
		
		myRunningQueue = q;
		
		int i;
		int ni = q.size();
		for (i = 0; i < ni; i++) {
			DeferredRunnable dr = q.get(i);
			if (!dr.isSkip()) dr.getRunnable().run();
		}
		myRunningQueue = new ArrayList<DeferredRunnable>();
	}
	
	public boolean isRenderSession() {
		if (!myThreadController.isDisposing() && myThreadController.getThread() != Thread.currentThread()) D.severe("Deferrer.isRenderSession() wrong thread, my=" + myThreadController.getThread() + ", current=" + Thread.currentThread());
		
		// True only while validate is draining the queue.
		return myIsValidating;
	}
	
	public void invokeLater(Runnable runnable)
	{
		myThreadController.queueEvent(runnable);
	}
}
