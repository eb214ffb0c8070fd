/*
 * Hands queued and delayed work to the Handler, so delays follow the handler's clock rather than
 * render ticks. It registers itself with RsThreadManager for the looper's thread on construction
 * and never reports disposing.
 */
package rs.lib.thread;

import android.os.Handler;

/**
 * Controller of the thread of the handler's looper (the main thread).
 */
public class MainThreadController implements IThreadController {
	private Handler myHandler;
	private Deferrer myDeferrer;

	public MainThreadController(Handler handler) {
		myHandler = handler;
		myDeferrer = new Deferrer(this);
		// myHandler must already be set at this point, because getThread() reads it.
		RsThreadManager.register(getThread(), this);
	}

	@Override
	public void queueEvent(Runnable runnable) {
		myHandler.post(runnable);
	}

	@Override
	public void postDelayed(Runnable runnable, long delayMs) {
		myHandler.postDelayed(runnable, delayMs);
	}

	@Override
	public Thread getThread() {
		return myHandler.getLooper().getThread();
	}

	@Override
	public Deferrer getDeferrer() {
		return myDeferrer;
	}

	@Override
	public boolean isDisposing() {
		return false;
	}
}
