/*
 * Base lifecycle for an on-screen guide run by a GuideController. start() hooks activity pause and
 * resume and GL view touches, then calls doStart(). finish() or cancel() removes those hooks,
 * calls doFinish() and dispatches onFinsih. dispose() cancels a guide that is still running before
 * calling doDispose(). Subclasses override the do* hooks and receive activity events only while
 * running.
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.App;
import yo.app.activity.AppActivity;

public class Guide {
	public Signal onFinsih = new Signal();
	protected boolean myIsCancelled;
	protected boolean myIsDisposing;
	private final GuideController myHost;
	private boolean myIsRunning;
	private EventListener onPause = new EventListener() {
		@Override
		public void onEvent(Event event) {
			doPause();
		}
	};
	private EventListener onResume = new EventListener() {
		@Override
		public void onEvent(Event e) {
			doResume();
		}
	};
	private EventListener onViewTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			doViewTouch();
		}
	};
	
	public Guide(GuideController host) {
		myHost = host;
	}
	/**
	 * Guarded by myIsDisposing, so repeated calls do nothing; queued work in subclasses also reads
	 * the flag to notice disposal.
	 */
	public final void dispose() {
		if (myIsDisposing) return;
		myIsDisposing = true;
		if (myIsRunning) {
		    cancel();
		}
		doDispose();
	}
	
	protected void doDispose() {
	    // override this
    }

	public final void start() {
		myIsRunning = true;
		getActivity().onPauseSignal.add(onPause);
		getActivity().onResumeSignal.add(onResume);
		getActivity().getApp().getView().glView.onTouch.add(onViewTouch);
		doStart();
	}
	
	protected void doStart() {
        // override this
    }
	
	/**
	 * The cancelled flag is set before finish(), so onFinsih listeners can tell a cancelled guide
	 * from one that completed.
	 */
	public void cancel() {
		myIsCancelled = true;
		finish();
	}
	
	/**
	 * Hooks are removed before onFinsih fires, so a listener that disposes this guide and starts
	 * another leaves no stale hooks behind.
	 */
	public void finish() {
		myIsRunning = false;
		getActivity().onPauseSignal.remove(onPause);
		getActivity().onResumeSignal.remove(onResume);
		getActivity().getApp().getView().glView.onTouch.remove(onViewTouch);
		doFinish();
		onFinsih.dispatch(null);
	}
	
	protected void doFinish() {
        // override this
    }
	
	protected void doPause() {
        // override this
    }
	
	protected void doResume() {
        // override this
    }
	
	protected void doViewTouch() {
        // override this
    }
	
	protected AppActivity getActivity() {
		return myHost.getActivity();
	}
	protected App getApp() {
        return getActivity().getApp();
    }
	
	protected boolean isDestroyRequested() {
		return getActivity().isDestroyRequested();
	}
	public boolean isCancelled() {
		return myIsCancelled;
	}
}
