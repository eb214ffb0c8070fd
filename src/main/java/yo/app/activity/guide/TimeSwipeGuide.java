/*
 * Opens the activity's time-swipe tutorial, either at once when instant is set or when a 5-second
 * timer fires. The guide finishes once the options report the tutorial complete. myIsLaunched
 * keeps a resume from restarting the timer after the tutorial has opened.
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;

public class TimeSwipeGuide extends Guide {
	private static final long RESTART_DELAY = 5000;
	private Timer myTimer;
	private boolean myIsLaunched;
	private Exception myLastDisposeException;
	public boolean instant = false;
	
	public TimeSwipeGuide(GuideController host) {
		super(host);
		myTimer = new Timer(RESTART_DELAY, 1);
		myTimer.onTick.add(onTick);
	}
	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			launch();
		}
	};
	/**
	 * A second dispose throws and attaches the stack of the first call, so both call sites can be
	 * seen; after the first call myTimer is null.
	 */
	@Override
	protected void doDispose() {
		if (myLastDisposeException != null) {
			throw new RuntimeException("second dispose\nlastDisposeException...\n" + RsUtil.formatStackTrace(myLastDisposeException));
		}
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		myTimer = null;
		myLastDisposeException = new Exception();
	}
	@Override
	protected void doStart() {
		Options.geti().onChange.add(onOptionsChange);
		if (instant) {
			launch();
		}
		else if (!getActivity().isPaused()){
			myTimer.start();
		}
	}
	@Override
	protected void doFinish() {
		Options.geti().onChange.remove(onOptionsChange);
		myTimer.stop();
	}
	
	@Override
	protected void doPause() {
		myTimer.stop();
	}
	@Override
	protected void doResume() {
		if (!myIsLaunched) {
			myTimer.reset();
			myTimer.start();
		}
	}
	/**
	 * Launching does not finish the guide; it keeps running until onOptionsChange sees the
	 * tutorial marked complete.
	 */
	private void launch() {
		myIsLaunched = true;
		getActivity().startTimeSwipeTutorial();
	}
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (OptionsGeneral.isTutorialComplete()) {
				finish();
			}
		}
	};
}
