package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Run a method as a script.
 * 
 * 
 * Examples:
 * <pre>
 * {@code
 * 	myMainScript.add(new RunScript(new Runnable() {
 * 		@Override
 * 		public void run() {
 * 			removeAll();
 * 		}
 * 	}));
 * }
 * </pre>
 *
 */
public class RunScript extends Script {
	private Timer myTimer;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Runs when the timer fires, after the delay set through setDelay, unless the script was cancelled.
			if(myIsCancelled) return;
			start2();
		}
	};
	
	public Runnable runnable;
	
	public RunScript(Runnable runnable) {
		
		this.runnable = runnable;
	}
	
	@Override
	protected void doStart() {
		if(myTimer == null) {
			start2();
		} else {
			myTimer.reset();
			myTimer.start();
		}
	}
	
	private void start2() {
		if(runnable != null) runnable.run();
		// The runnable may cancel this script; finishing again would report an unexpected call.
		if(!myIsCancelled) {
			finish();
		} 

	}
	
	public void setDelay(long delay) {
		// The timer is created once and later calls only change its delay.
		if(myTimer == null) {
			myTimer = new Timer(delay, 1);
			myTimer.onTick.add(tick);
		}
		myTimer.setDelay(delay);
	}
}
