/*
 * Each tick of the stage ticker turns the elapsed stage time into moment time and moves the shown
 * moment's local time forward by it.
 */
package yo.app.videoCapture;

import rs.lib.script.Script;
import rs.lib.time.Moment;

import yo.app.App;

/**
 * Video capture: runs the shown moment forward, one day in DAY_DURATION_MS of stage time, on the
 * GL thread.
 */
public class DaySwipeScript extends Script {
	private static final float DAY_DURATION_MS = 24000;
	private static final long DAY_MS = 24 * 3600 * 1000L;
	private App myApp;

	public DaySwipeScript(App app) {
		myApp = app;
		setTicker(app.getView().screen.yostage.getStageModel().ticker);
	}

	@Override
	protected void doTick(float deltaMs) {
		Moment moment = myApp.getModel().getMomentModel().moment;
		// DAY_MS / DAY_DURATION_MS is 3600, so a 16 ms frame advances the moment 57600 ms, about a
		// minute; the cast drops the fraction.
		long step = (long)(deltaMs * DAY_MS / DAY_DURATION_MS);
		moment.setLocalTimeMs(moment.getLocalTimeMs() + step);
	}
}
