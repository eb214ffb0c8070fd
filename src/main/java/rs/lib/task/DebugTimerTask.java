/*
 * Completes after a set number of seconds while reporting progress and a label on each tick of a
 * short timer. This is useful for exercising task handling with a known duration.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class DebugTimerTask extends Task {
		
	
	public DebugTimerTask(int seconds) {
		myTimer.onTick.add(tick);
		mySeconds = seconds;
	}
	
	protected void doFinish(TaskEvent event) {
		myTimer.stop();
		myTimer.onTick.remove(tick);
	}
	
	protected void doStart() {
		myStartMs = System.currentTimeMillis();
		myTimer.start();
	}
	
	private EventListener tick = new EventListener() { public void onEvent(Event event) {
		// Elapsed time in seconds. Example: with mySeconds 3 and 1.5 s elapsed, the tick reports
		// progress(1, 3) and the label "name, 1.5/3".
		float t = (System.currentTimeMillis() - myStartMs) / 1000.0F;
		
		progress((int)t, mySeconds);
		setLabel(getName() + ", " + t + "/" + mySeconds);
		
		if (t >= mySeconds) {
			myTimer.stop();
			done();
		}
	} };
	
	private Timer myTimer = new Timer(10);
	private int mySeconds;
	private long myStartMs;
}
