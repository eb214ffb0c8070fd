package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Mirrors another task's outcome (done, error or cancel) and its progress on this task's own
 * thread, starting the target if it is not running yet.
 */
public class ThreadSwitchTask extends Task {
	private Task myTarget;
	
	public ThreadSwitchTask(Task target) {
		// A null target would only fail later inside a queued runnable, so it is rejected up
		// front.
		if (target == null) throw new RuntimeException("target is null");
		myTarget = target;
	}
	
	@Override
	protected void doStart() {
		//switch to the target's thread to check if the target task is already finished
		myTarget.getThreadController().queueEvent(new Runnable() {
			@Override
			public void run() {
				// The finished check and the listener registration both run on the target's
				// thread, so a finish can't slip in between them unseen.
				if (myTarget.isFinished()) {
					//switch to myself
					myThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							//check if I am still running
							if (!myIsRunning) return;
							if (myTarget.isCancelled()) {
								cancel();
							}
							else {
								Exception error = myTarget.getError();
								if (error != null)
									errorFinish(error);
								else
									done();
							}
						}
					});
				}
				else {
					myTarget.onProgressSignal.add(onTargetProgress);
					myTarget.onFinishSignal.add(onTargetFinish);
					// A target that is already running is only observed, never started a second
					// time.
					if (!myTarget.isRunning())
						myTarget.start();
				}
			}
		});
	}

	@Override
	protected void doCancel() {
		//switch to the target's thread
		myTarget.getThreadController().queueEvent(new Runnable() {
			@Override
			public void run() {
				// Cancelling a target that never started or already finished is skipped.
				if (myTarget.isRunning())
					myTarget.cancel();
			}
		});
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		//switch to the target's thread to remove the listeners
		myTarget.getThreadController().queueEvent(new Runnable() {
			public void run() {
				myTarget.onProgressSignal.remove(onTargetProgress);
				myTarget.onFinishSignal.remove(onTargetFinish);
			}
		});
	}
	
	private EventListener onTargetProgress = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The event is captured as final so its unit counts can be read later on this task's
			// thread.
			final TaskEvent te = (TaskEvent)e;
			//switch to myself to report the progress
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					//check if I am still running
					if (myIsRunning)
						progress(te.units, te.totalUnits);
				}
			});
		}
	};
	
	private EventListener onTargetFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			//switch to myself to mirror the target's finish
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					//check if I am still running
					if (myIsRunning) {
						if (myTarget.isCancelled()) {
							cancel();
						}
						else {
							Exception error = myTarget.getError();
							if (error != null)
								errorFinish(error);
							else
								done();
						}
					}
				}
			});
			
		}
	};
	
	public Task getTarget() {
		return myTarget;
	}
}
