/*
 * Coalesces repeated requests to run a function into one deferred call on the thread that created
 * the action. invalidate marks the action pending and, on the owning thread, adds the shared
 * functionCall runnable to that thread's Deferrer. cancel takes the pending entry back out, and
 * apply runs the function at once instead of waiting. myIsValid is false only while a call is
 * pending, so several invalidations before the deferred run add a single queue entry.
 */
package rs.lib.thread;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.util.RsUtil;

public class DeferredAction {
	private Runnable myFunction;
	private boolean myIsValid = true;
	private IThreadController myThreadController;
	private String myName;
	private Exception myDebugStackException;
	private Deferrer myDeferrer;
	
	public DeferredAction(Runnable function, String name) {
		myFunction = function;
		myName = name;
		// Captures the creating stack so that a failure in the function can be logged together
		// with where the action was made.
		myDebugStackException = new Exception();
		// Falls back to the main thread controller when the calling thread has no controller of
		// its own.
		myThreadController = RsThreadManager.getCurrentThreadController();
		if (myThreadController == null)
		{
			myThreadController = RsSystemContext.geti().mainThreadController;
		}
		myDeferrer = myThreadController.getDeferrer();
	}
	
	public void dispose ()
	{
		myDeferrer = null;
		myThreadController = null;
		myFunction = null;
	}
	
	public void invalidate() {

		// The pending check and the queueing run on the owning thread, so myIsValid and the
		// Deferrer are changed there.
		Runnable doInvalidate = new Runnable() {
			public void run() {
				if (myThreadController == null || !myIsValid) return;
				myIsValid = false;
				if (myThreadController.isDisposing()) return;
				
				if (myDeferrer == null)
				{
					D.severeStackTrace("myDeferrer is null");
				}
				else 
				{
					myDeferrer.add(functionCall, myName);
				}
			}
		};
		
		if (Thread.currentThread() == myThreadController.getThread())
		{
			doInvalidate.run();
		}
		else
		{
			myThreadController.queueEvent(doInvalidate);
		}
	}
	
	public void cancel() {
		// There is nothing to cancel unless a call is pending; otherwise the entry is removed from
		// the Deferrer by identity.
		if (myIsValid) return;
		myIsValid = true;
		myDeferrer.cancel(functionCall);
	}
	
	public void apply() {
		if (myIsValid) return;
		// Cancels first so the queued entry does not run the function a second time after this
		// direct call.
		cancel();
		functionCall.run();
	}
	
	public boolean isValid() {
		return myIsValid;
	}
	
	private Runnable functionCall = new Runnable()
	{
		public void run ()
		{
			// Resets the flag before running, so the function itself may invalidate again and be
			// queued for a later round.
			myIsValid = true;
			try 
			{
				myFunction.run();
			}
			catch (RuntimeException e)
			{
				D.severe("error=" + e + ", name=" + myName + ", e..." + "\n" + RsUtil.formatStackTrace(e) + ", Action created on this stack...n" +  RsUtil.formatStackTrace(myDebugStackException));
			}
		}
	};
}
