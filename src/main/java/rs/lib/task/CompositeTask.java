/*
 * Runs a group of child tasks as one task, either side by side or one after another, and finishes
 * once no child is left. Children added with add() go into myPool, where they are listened to and
 * started, or into myQueue to wait. On the owning thread, validatePool moves the next queued task
 * into the pool whenever the pool empties, and calls done() when both lists are empty. Child
 * finish, error and progress signals come back through listeners that hop onto the owner thread,
 * then either continue, fail the whole group, or pass the error up for a retry decision. In
 * watcher mode the group starts no children itself: it only tracks tasks run elsewhere, and it
 * starts itself on the first add.
 */
package rs.lib.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.Timer;

public class CompositeTask extends Task {
	
	private static final boolean DEBUG_ASYNC_SWITCH = true;
	/**
	 * When set, every add is treated as successive, whatever mode the caller passed.
	 */
	public static boolean DEBUG_ALL_SUCCESSIVE = false;
	
	/**
	 * Subclass hook for adding children. It runs inside doStart with myIsInitializing set, so
	 * children added here are pooled but not started until processStartQueue runs.
	 */
	protected void doInit()  {
		
	}
	
	private Timer myDebugChildTrackTimer;
	
	protected void doDispose() {
		if (myDebugChildTrackTimer != null) myDebugChildTrackTimer.stop();
		myPool.clear();
		myPool = null;
		myQueue.clear();
		myQueue = null;
		myTaskDataMap.clear();
		myTaskDataMap = null;
		super.doDispose();
	}
	
	protected boolean doNeed() {
		// Asked by start() through getNeed(). Pending children keep the group needed even if
		// myIsNeed was false from an earlier start.
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0;
	}
	
	protected void doStart() {
		myIsInitializing = true;
		doInit();
		myIsInitializing = false;
		// doInit may already have finished or failed the group. In that case nothing is started.
		if (myIsFinished) return;
		myFinishedTaskCount = 0;
		
		updateProgress();
		if (myIsFinished) return;
		
		// An empty group finishes at once. start() dispatches the start signal for it because
		// done() runs while myIsInsideStart is true.
		if (myPool.size() == 0 && myQueue.size() == 0) {
			done();
			return;
		}
		// The pool is copied so that processStartQueue can start children one at a time while
		// myPool itself changes as children finish.
		myStartQueue = new ArrayList<Task>(myPool.size());
		for (int i = 0; i < myPool.size(); i++) {
			myStartQueue.add(i, myPool.get(i));
		}
		
		processStartQueue.run();
	}
	
	// Starts one pooled task per call and defers the next one to the thread's deferrer.
	private Runnable processStartQueue = new Runnable() {
		public void run() {
			// Each call starts at most one task and skips any that are already running or
			// finished. Example: with three pooled tasks, the first starts now and the other two
			// start on the next two deferred calls.
			if (myStartQueue.size() == 0) return;
			Task task = myStartQueue.remove(0);
		
			
			boolean doIt = !myIsWatcher ? !task.isRunning() && !task.isFinished() : false;
			if (doIt) startPoolTask(task);
			
			// Once every pooled task has been tried, validatePool either does nothing because the
			// pool is non-empty, or pulls from the queue or finishes the group.
			if (myStartQueue.size() == 0)  validatePool();
			else  {
				if (myIsFinished) return;
				
				IThreadController tc = RsThreadManager.getCurrentThreadController();
				// Without a thread controller there is no deferrer, so the remaining entries stay
				// unstarted in myStartQueue.
				if (tc == null) return;
				tc.getDeferrer().invokeLater(processStartQueue);
			}
		}
	};

	@Override
	protected void doFinish(TaskEvent event) {
		if (myThread != Thread.currentThread()) {
			D.severeStackTrace("CompositeTask.doFinish(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this + ", name=" + getName());
		}
		// Children still pooled when the group finishes are expected only after an error or a
		// cancel. In those two cases they are detached and cancelled.
		if (this.myPool.size() != 0) {
			if (this.myError == null && !this.isCancelled()) {
				
				D.severe("CompositeTask.doFinish(), successfull finishing with running tasks");
				
			}
			else {
				
				List<Task> pool = myPool;
				// The pool is swapped out before the loop so that the cancels do not change the
				// list being iterated.
				myPool = new ArrayList<Task>();
				for (Task child : pool) {
					// Listeners are removed first so that a cancelled child's finish signal does
					// not reach onChildFinish and restart validatePool on this group.
					removeActiveTaskListeners(child);
					child.cancel();
				}
				
			}
			if (myPool.size() != 0) D.severe("CompositeTask.myPool.size() is not empty");
			myQueue = new ArrayList<Task>();
		}
	}
	
	protected void doCancel() {
		
		if (myPool.size() != 0) {
			List<Task> pool = myPool;
			myPool = new ArrayList<Task>();
			for (Task child : pool) {
				removeActiveTaskListeners(child);
				child.cancel();
			}
		}
		// Queued successive tasks were never started, so they are just dropped.
		myQueue = new ArrayList<Task>();
	}
	
	public void add(Task par1Task) {
		this.add(par1Task, false);
	}
	
	public void add(final Task task, final boolean skipError) {
		this.add(task, skipError, "parallel");
	}
	
	/**
	 * There are two modes: successive and parallel. In parallel mode all added tasks run in one time, in successive mode all added tasks run one after another (as a queue).
	 **/
	public void add(final Task task, final boolean skipError, final String mode) {
		
		if (myThread == Thread.currentThread()) {
			addThreadSafe(task, skipError, mode);
		}
		else {
			// Calls from another thread are replayed on the owner thread, so the pool and queue
			// are only changed there.
			myThreadController.queueEvent(new Runnable() { public void run() {
				addThreadSafe(task, skipError, mode);
			} });	
		}
	}
	
	private void addThreadSafe(Task task, boolean skipError, String mode) {
		
		String m = DEBUG_ALL_SUCCESSIVE ? Task.SUCCESSIVE : mode;
		
		if (task == null) {
			
			D.severeStackTrace("CompositeTask.add(), task missing, task");
			return;
			
		}
		// A task that has already finished is ignored silently: it is not made a child and gets no
		// data entry.
		if (task.isFinished()) return;
		
		if (m == null)  m = Task.SUCCESSIVE;
		// The mode is compared by identity, so callers must pass Task.SUCCESSIVE or Task.PARALLEL,
		// or a literal with the same text.
		if (m != Task.SUCCESSIVE && m != Task.PARALLEL) {
			D.severe("CompositeTask.add(), unexpected mode: \"" + m + "\", task is not added.");
			
			return;
			
		}
		
		addChild(task);
		
		Map<String, String> data = new HashMap<String, String>();
		if (skipError)  data.put("skipError", "skipError");
		
		// The per-child data is keyed by uin and read back in onChildFinish to decide whether the
		// child's error is ignored.
		myTaskDataMap.put(task.getUin(), data);
		
		
		
		// A task that is already running always goes into the pool so that its finish is observed.
		// Otherwise the mode decides. Example: A, B and C added as successive to an idle group put
		// A in the pool and B and C in the queue, and each one enters the pool only when the one
		// before it finishes.
		if (task.isRunning() || Task.PARALLEL.equals(m)) {
			if (myPool.indexOf(task) != -1)  D.severe("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);
			addToPool(task);
		}
		else if (m == Task.SUCCESSIVE) {
			if (myPool.size() == 0)  addToPool(task);
			else myQueue.add(task);
		}
		updateProgress();
		
		// A watcher starts itself lazily on its first child, since it has no children of its own
		// to launch.
		if (myIsWatcher && !myIsRunning)  start();
		
		// Usually a no-op, because the pool was just filled. If the child started and finished
		// synchronously, this moves on to the next queued task or finishes the group, and the
		// myIsFinished guard stops a second done().
		validatePool();
	}
	
	public void remove(Task par1Task) {
		// A disposed group has null lists, so removal is refused with an exception.
		if (myIsDisposed) throw new RuntimeException("the task is disposed, task=" + this);
		this.removeChild(par1Task);
		myTaskDataMap.remove(par1Task.getUin());
		
		// Listeners are detached only if the task was actually pooled. A queued task is dropped
		// from myQueue.
		this.myQueue.remove(par1Task);
		if (this.myPool.remove(par1Task)) this.removeActiveTaskListeners(par1Task);
		if (this.myPool.contains(par1Task)) D.severe("Pool contains task, this=" + this + ", task=" + par1Task);
		if (this.myQueue.contains(par1Task)) D.severe("Queue contains task, this=" + this + ", task=" + par1Task);
		
	}
	
	private void addToPool(Task task) {
		if (myIsDebugChildTracking) D.p("addToPool(), task=" + task + ", this=" + this);
		if (task.isFinished()) {
			D.severeStackTrace("task is finished: " + task + ", skipped");
			return;
		}
		
		if (myThread != Thread.currentThread()) {
			D.severe("CompositeTask.addToPool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		
		myPool.add(task);
		
		addActiveTaskListeners(task);
		
		// A child is started here only when the group is running, is not a watcher and is not
		// inside doInit. In the other cases doStart or the child's own owner starts it.
		boolean doIt = myIsRunning && !myIsWatcher && !task.isRunning() && !myIsInitializing;
		if (doIt) startPoolTask(task);
	}
	
	private void startPoolTask(Task task) {
		task.start();
		// A child that finished inside start() is not announced on onNewTaskSignal.
		if (task.isRunning()) {
			NewTaskEvent event = new NewTaskEvent(task);
			onNewTaskSignal.dispatch(event);
		}
	}
	
	public Signal onNewTaskSignal = new Signal();
	
	private void updateProgress() {
		// Example: 1 finished, 2 pooled and 1 queued gives total 4 and a base of 1/4. A pooled
		// child at 50 of 100 units adds 0.5/4, so progress(37, 100) is reported.
		int total = myFinishedTaskCount + myPool.size() + myQueue.size();
		
		if (total == 0) return;
		
		float progress = (float) myFinishedTaskCount / total;
		
		for (Task task : myPool) {
			// A child with zero total units adds nothing and counts only once it finishes.
			if (Float.isNaN(task.getUnits()) || task.getTotalUnits() == 0) continue;
			
			float childProgress = task.getUnits() / task.getTotalUnits() / (float)total;
			progress += childProgress;
		}
		
		progress((int) (progress * 100), 100);
	}
	
	private void validatePool() {
		if (myThread != Thread.currentThread()) D.severe("CompositeTask.validatePool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		// Only an empty pool pulls new work, so successive tasks run one at a time and parallel
		// tasks are all drained before the queue is touched.
		if (myPool.size() != 0) return;
		
		Task task = null;
		while (myQueue.size() != 0) {
			task = myQueue.remove(0);
			// Queued tasks that were started or finished elsewhere are discarded, not pooled.
			if ( !task.isRunning() && !task.isFinished()) break;
			task = null;
		}
		if (task == null) {
			// Reached with empty lists. The guard prevents a second done() when the group has
			// already finished through another path.
			if (myIsFinished) return;
			done();
			return;
		}
		
		if (myPool.indexOf(task) != -1)  D.severe("CompositeTask, task is added to the pool for the second time");
		addToPool(task);
	}
	
	private void addActiveTaskListeners(Task task) {
		task.onStartSignal.add(this.onChildStart);
		task.onProgressSignal.add(this.onChildProgress);
		task.onErrorSignal.add(this.onChildError);
		task.onFinishSignal.add(this.onChildFinish);
	}
	
	private void removeActiveTaskListeners(Task task) {
		task.onStartSignal.remove(this.onChildStart);
		task.onProgressSignal.remove(this.onChildProgress);
		task.onErrorSignal.remove(this.onChildError);
		task.onFinishSignal.remove(this.onChildFinish);
	}
	
	private EventListener onChildStart = new EventListener() { public void onEvent(Event event) {
		Task task = ((TaskEvent)event).getTask();
		if (myPool.indexOf(task) == -1)  D.severeStackTrace("Task started, but it does not belong to myPool");
	} };
	
	private EventListener onChildProgress = new EventListener() { public void onEvent(Event event) {
		Runnable r =new Runnable() { public void run() {
			updateProgress();	
		} };
		// Child progress may arrive from another thread. It is applied on the owner thread because
		// updateProgress reads myPool.
		if (myThread != Thread.currentThread()) myThreadController.queueEvent(r);
		else r.run();
	} };
	
	private EventListener onChildError = new EventListener() { public void onEvent(Event event) {
		final TaskEvent taskEvent = (TaskEvent)event;
		Task task = taskEvent.getTask();
		// The child's error becomes the group's error. It is cleared again only if a listener
		// chooses to continue.
		myError = task.getError();
		
		final TaskEvent errorEvent = new TaskEvent("error");

		// The group re-raises the error as its own event. The callback chosen by a listener is
		// passed through to the child's callback, so a retry or give-up reaches the child.
		errorEvent.errorCallback =  new TaskEvent.ErrorCallBack() {  public void call(Exception e, boolean isContinued) {
			if (isContinued) {
				myError = null;
			}
			taskEvent.errorCallback.call(e, isContinued);
			
		}};
		onErrorSignal.dispatch(errorEvent);
		// If a listener holds the group's event, the child's event is held too, so the child's
		// processError does not finish it while the decision is pending.
		if (errorEvent.isHoldRequest()) taskEvent.hold();
		
	} };
	
	private EventListener onChildFinish = new EventListener() { public void onEvent(Event event) {
		final Task task = ((TaskEvent)event).getTask();
		
		Runnable r = new Runnable() { public void run() {
		
			removeActiveTaskListeners(task);
			// A watcher does not keep finished children, because its children come and go.
			if (myIsWatcher) removeChild(task);
			int uin = task.getUin();
			Map<String, String> data = myTaskDataMap.get(uin);
			myTaskDataMap.remove(uin);
			int id = myPool.indexOf(task);
			// A child that is missing from the pool is expected after doCancel or doFinish swapped
			// the pool, so the log is written only when the group is not cancelled.
			if (id == -1) {
				if ( !myIsCancelled ) {
					D.severeStackTrace("CompositeTask.onChildFinish(), task not found in pool, task.name=" + task.getName() + ", this.name=" + getName() + ", this.cancelled=" + myIsCancelled + ", this.disposed=" + myIsDisposed);
				}
				
			}
			else {
				myPool.remove(id);
				// Finished children stay in the progress total, so progress does not move
				// backwards as the pool shrinks.
				myFinishedTaskCount++;
				if ( !myIsCancelled ) {
					// A child error ends the whole group unless the child was added with
					// skipError. In that case the next queued task is pulled in as if the child
					// had succeeded.
					if (task.getError() == null || data.containsKey("skipError") ) validatePool();
					else errorFinish(task.getError());
					
				}
			}
		} };
		if (myThread != Thread.currentThread()) {
			if ( !myIsWatcher) {
				
			}
			
			myThreadController.queueEvent(r);
		}
		else r.run();
	} };
	
	private EventListener tickChildTracking = new EventListener() { public void onEvent(Event event) {
		D.p("CompositeTask: " + CompositeTask.this + ", pool...");
		for (Task child : myPool)  D.p("child=" + child + ", finished=" + child.isFinished());
	} };
	
	/**
	 * A snapshot of the pool taken in doStart and consumed one entry per deferred
	 * processStartQueue call.
	 */
	private List<Task> myStartQueue;
	private List<Task> myPool;
	private List<Task> myQueue;
	private SparseArray<Map<String, String>> myTaskDataMap;
	/**
	 * When true, children are never started by this group and are dropped when they finish.
	 */
	private boolean myIsWatcher = false;
	private boolean myIsInitializing = false;
	/**
	 * Reset on each start and used only as the finished share in updateProgress.
	 */
	private int myFinishedTaskCount = 0;
	private boolean myIsDebugChildTracking = false;
	
	public void setWatcher(boolean value) {
		myIsWatcher = value;
	}
	
	public void setDebugChildTracking(boolean value) {
		if (myIsDebugChildTracking == value) return;
		
		myIsDebugChildTracking = value;
		if (myDebugChildTrackTimer == null) {
			// The timer is created once and runs only while tracking is on.
			myDebugChildTrackTimer = new Timer(2000);
			myDebugChildTrackTimer.onTick.add(tickChildTracking);
		}
		myDebugChildTrackTimer.setPlay(value);
	}
	
	public CompositeTask() {
		// These lists exist from construction until dispose, which sets them to null.
		myPool = new ArrayList<Task>();
		myQueue = new ArrayList<Task>();
		myTaskDataMap = new SparseArray<Map<String, String>>();
		
	}
	
	public String toString() {
		return super.toString() + ", name=" + myName;
	}
}
