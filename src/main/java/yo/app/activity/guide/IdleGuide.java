/*
 * A guide that calls launch() and then finishes after 5 seconds without touches while the activity
 * is active. A one-shot timer restarts from zero on every view touch and on resume, and stops on
 * pause and finish, so only uninterrupted idle time counts.
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public abstract class IdleGuide extends Guide {
	private static final long IDLE_DELAY = 5000;
	public Runnable runnable;
	private Timer myTimer;
	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			launch();
			finish();
		}
	};
	
	public IdleGuide(GuideController host) {
		super(host);
		myTimer = new Timer(IDLE_DELAY, 1);
		myTimer.onTick.add(onTick);
	}
	@Override
	protected void doDispose() {
		myTimer.onTick.remove(onTick);
		myTimer = null;
	}
	@Override
	protected void doStart() {
		if (!getActivity().isPaused()) {
			myTimer.start();
		}
	}
	
	@Override
	protected void doPause() {
		myTimer.stop();
	}
	
	@Override
	protected void doResume() {
		myTimer.reset();
		myTimer.start();
		
	}
	
	@Override
	protected void doFinish() {
		myTimer.stop();
	}
	
	@Override
	protected void doViewTouch() {
		myTimer.reset();
		myTimer.start();
	}
	
	protected abstract void launch();
	
	

}
