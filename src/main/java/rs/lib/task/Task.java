/*
 * The base task lifecycle. start() asks getNeed(), runs doStart and announces the start. Then
 * done(), cancel() or an error all lead to finish(), which sets the flags, calls doFinish and
 * notifies the callback and onFinishSignal. A task is bound to the thread that created it, and
 * mismatched calls are logged. Subclasses override the do* hooks. Errors can either finish the
 * task at once or be offered to listeners, who may hold the finish and later retry through the
 * error callback. Each task also carries a unique number, a label and a parent/child link.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

public class Task {

	/**
	 * CompositeTask.add compares its mode to these constants by identity.
	 */
	public final static String SUCCESSIVE = "successive";
	public final static String PARALLEL = "parallel";
	
	public interface OnFinishListener {
		abstract void onFinish(TaskEvent e);
	}
	
	public interface OnProgressListener {
		abstract void onProgerss(int units, int totalUnits);
	}

	public interface OnStartListener {
		abstract void onStart(Task task);
	}
	
	public OnFinishListener onFinishCallback;

	protected String myName;
	protected String myLabel;
	
	public boolean userCanRetryAfterError = false;
	public boolean userCanCancel = false;
	
	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	/**
	 * Recomputed on every start. When it is false, doStart and doFinish are both skipped.
	 */
	protected boolean myIsNeed = true;
	protected boolean myIsDisposed = false;
	
	protected int myUnits = 0;
	protected int myTotalUnits = 0;
	
	/**
	 * Lets done() called synchronously from doStart dispatch the start signal itself, because
	 * start() skips its own dispatch once myIsRunning has been cleared by finish().
	 */
	private boolean myIsInsideStart = false;
	protected Exception myError;
	
	protected Thread myThread;
	protected IThreadController myThreadController;
	
	protected int myUin;
	/**
	 * Each constructed task takes the next value. CompositeTask keys its per-child data by it.
	 */
	private static int ourUin = 0;
	
	public Task() {
		myThread = Thread.currentThread();
		// The owner thread and its controller are used for wrong-thread checks and by
		// CompositeTask to hop events back onto this thread.
		myThreadController = RsThreadManager.getThreadController(myThread);
		myUin = ourUin++;
	}
	
	public final void dispose() {
		myIsDisposed = true;
		// Subclass cleanup runs before the children list is nulled. After that, addChild,
		// removeChild and getChildren no longer have a list.
		doDispose();
		
		myChildren.clear();
		myChildren = null;
		myParent = null;
	}
	
	protected void doDispose() {}
	
	/**
	 * Called from start() through getNeed() to decide whether the task has any work to do.
	 * If it returns false, doStart() is skipped and start() finishes the task right away without calling doFinish().
	 **/
	protected boolean doNeed() {
		return true;
	}
	
	/**
	 * Function doStart() fires by calling the function start(). 
	 **/
	protected void doStart() {
		D.severe("Task.start() not implemented.");	
	}
	
	protected void doProgress(float par1, float par2) {}
	
	protected void doCancel() {}
	
	public void errorFinish(Exception par1) {
		myError = par1;
		processError(myError);
		
	}
	
	protected void processError(Exception par1) {
		// Without retry permission, the task finishes at once and keeps the error. With it,
		// listeners may call hold() to postpone finishing and answer later through errorCallback.
		if ( !this.userCanRetryAfterError) {
			
			finish();
			
		}
		else {
			
			TaskEvent event = new TaskEvent("error");
			event.setTarget(this);
			event.errorCallback = myErrorCallBack;
			onErrorSignal.dispatch(event);
			if ( !event.isHoldRequest()) finish();
			
		}
	}
	
	protected void doRetry() {}
	
	/**Signal parameter is TaskEvent, its target is this task.**/
	public Signal onErrorSignal = new Signal();
	
	private TaskEvent.ErrorCallBack myErrorCallBack = new TaskEvent.ErrorCallBack() { public void call(Exception error, boolean isContinued) {
		// Continuing revives a task that may already have finished: the error is cleared, the
		// running state is restored, and the subclass redoes its work in doRetry.
		if (isContinued) {
			myError = null;
			myIsRunning = true;
			myIsFinished = false;
			doRetry();
			
		}
		else {
			finish();
		}
	} };
	
	protected void doFinish(TaskEvent event) {}
	
	/**
	 * Returns the stored need flag while running, otherwise asks doNeed().
	 **/
	public boolean getNeed() {
		return myIsRunning ? myIsNeed : doNeed();
	}
	
	public void start() {
		if (myThread != Thread.currentThread()) D.severe("Task.start(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread);
		if (D.BENCH_ALL_TASKS_TIME) D.p("Task.start(), " + this + ", consumed mb: " + D.getConsumedRamMb());
		myStartMs = System.currentTimeMillis();
		
		// Clearing these flags allows a finished or cancelled task to be started again.
		myError = null;
		myIsCancelled = false;
		if (myIsFinished) myIsFinished = false;

		// myIsRunning is still false on a fresh start, so getNeed() asks doNeed(). A start while
		// already running keeps the stored flag.
		myIsNeed = this.getNeed();
		myIsRunning = true;
		myIsInsideStart = true;
		
		if (myIsNeed) {
			doStart();
		}
		
		// If doStart finished the task synchronously, myIsRunning is now false and done() has
		// already sent the start signal.
		if (myIsRunning) {
			TaskEvent event = new TaskEvent("start");
			event.setTarget(this);
			onStartSignal.dispatch(event);
		}
		
		myIsInsideStart = false;
		if ( !myIsNeed) {
			// A task that is not needed finishes immediately. Because myIsNeed is false, finish()
			// skips doFinish.
			finish();
		}
	}
	
	/**Signal parameter is TaskEvent, its target is this task.**/
	public Signal onStartSignal = new Signal();
	
	public void progress(int par1 , int par2) {
		myUnits = par1;
		myTotalUnits = par2;
		
		doProgress(myUnits, myTotalUnits);
		
		TaskEvent event = new TaskEvent("progress");
		event.setTarget(this);
		event.units = myUnits;
		event.totalUnits = myTotalUnits;
		
		onProgressSignal.dispatch(event);
	}
	
	/**Signal parameter is TaskEvent, its target is this task.**/
	public Signal onProgressSignal = new Signal();
	
	public void cancel() {
		if (myThread != Thread.currentThread()) D.severeStackTrace("Task.cancel(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		// Only a running task can be cancelled. doCancel runs before finish so subclass cleanup
		// happens before the finish listeners run.
		if ( !myIsRunning) return;
		
		myIsCancelled = true;
		
		doCancel();
		finish();
	}
	
	public void done() {
		// A second done() is logged and ignored rather than sending a second finish.
		if (myIsFinished) {
			D.severeStackTrace("Task.done() skipped because of myIsFinished==true, task=" + this);
			return;
		}
		
		if (myIsInsideStart) {
			TaskEvent event = new TaskEvent("start");
			event.setTarget(this);
			onStartSignal.dispatch(event);
		}
		
		if (this.isCancelled())  D.severeStackTrace("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString());
		
		finish();
	}
	
	protected void finish() {
		if (myIsFinished) {
			D.severeStackTrace("Task.finish(), already finished, name=" + getName());
			return;
		}
		
		// The flag is set before any check or dispatch, so a re-entrant finish from a listener is
		// rejected. It stays set even when the task was never running.
		myIsFinished = true;
		
		if ( !myIsRunning) {
			D.severeStackTrace("Task.finish(), Task has not been started or started for the second time, name=" + getName());
			return;
		}
		
		myIsRunning = false;

		TaskEvent event = new TaskEvent("finish");
		event.setTarget(this);
		event.errorCallback = myErrorCallBack;
		
		if (myIsNeed) doFinish(event);
		
		if (D.BENCH_ALL_TASKS_TIME) D.p("Task.Finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()) + ", consumed mb: " + D.getConsumedRamMb());
		// The single callback is called before the signal. Both receive the same event, which
		// carries the retry callback.
		if (this.onFinishCallback != null) this.onFinishCallback.onFinish(event);
		onFinishSignal.dispatch(event);
		
	}

	/**Signal parameter is TaskEvent, its target is this task.**/
	public Signal onFinishSignal = new Signal();
	
	public void setName(String value) {
		myName = value;
	}
	
	public String getName() {
		String result;
		if (myName == null) {
			// Example: an anonymous class declared inside pkg.Loader gets the name "pkg.Loader"
			// from its enclosing class. Any text after "::" is all that is kept.
			result = getClass().getName();
			
			Class<?> c = this.getClass().getEnclosingClass();
			if(c != null) {
				result = c.getName();
			}
			
			int i = result.indexOf("::");
			if (i != -1)  result = result.substring(i + 2);
		}
		else {
			result = myName;
		}
		
		return result;
	}
	public void setLabel(String value) {
		// The strings are compared by reference, so an equal string that is a different object
		// still fires onLabelChangeSignal.
		if (myLabel == value) return;
		myLabel = value;
		TaskEvent event = new TaskEvent("labelChange");
		event.setTarget(this);
		onLabelChangeSignal.dispatch(event);
	}
	
	public String getLabel() {
		return myLabel;
	}
	public Signal onLabelChangeSignal = new Signal();
	
	public int getUin() {
		return myUin;
	}
	
	public boolean isStarted() {
		// True from start() until the next start, including after a cancel or an error.
		return myIsRunning || myIsFinished;
	}
	
	public boolean isRunning() {
		return myIsRunning;
	}
	
	public boolean isFinished() {
		return myIsFinished;
	}
	
	public boolean isCancelled() {
		return this.myIsCancelled;
	}

	public boolean isSuccess() {
		// False for a task that was never started, that failed, or that was cancelled.
		return this.isFinished() && this.getError() == null && !this.isCancelled();
	}
	
	public int getUnits() {
		return myUnits;
	}
	
	public float getTotalUnits() {
		// Returned as a float so that callers such as CompositeTask.updateProgress divide without
		// integer truncation.
		return myTotalUnits;
	}
	
	public Exception getError() {
		return myError;
	}
	
	private List<Task> myChildren = new ArrayList<Task>();
	
	private Task myParent;
	
	public void addChild(Task par1) {
		myChildren.add(par1);
		// The child is not removed from any previous parent's list. Only its parent reference is
		// overwritten.
		par1.myParent = this;
	}
	
	public void removeChild(Task t) {
		if (t == null) return;
		
		if ( !myChildren.remove(t)) {
			D.severeStackTrace("child not found, parent=" + this + ", child=" + t);
		}
		// The parent link is cleared even when the child was not in the list.
		t.myParent = null;
	}
	
	public void setThread(Thread t) {
		myThread = t;
		// Rebinds the owner used by the wrong-thread checks and by CompositeTask's event
		// marshaling.
		myThreadController = RsThreadManager.getThreadController(myThread);
	}
	
	public IThreadController getThreadController() {
		return myThreadController;
	}
	
	public Task getParent() {
		return myParent;
	}
	
	public List<Task> getChildren() {
		return myChildren;
	}

	private long myStartMs;
	
	public long getStartMs() {
		return myStartMs;
	}
	
	public String toString() {
		return getName() != null ? getName() : "Task";
	}
}
