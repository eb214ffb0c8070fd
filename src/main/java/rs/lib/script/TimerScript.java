/*
 * Drives subclasses through a Timer rather than a ticker. The constructor scales the delay by
 * D.slowFactor, and start subscribes tick, which calls the doTick(Event) hook. validateTimer keeps
 * the timer running only while the script is both running and playing. finish stops the timer and
 * unsubscribes before the base finish.
 */
package rs.lib.script;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Basic script for timer derived classes
 *
 */
public class TimerScript extends Script {
	
	protected long myLastTimer;
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			doTick(event);			
		}
	};
	
	protected Timer myTimer;
	
	public TimerScript() {
		this(33);
	}
	
	public TimerScript(long delay) {
		myTimer = new Timer((long)(delay * D.slowFactor));
	}

	@Override
	public void start() {
		super.start();
		
		// This runs after super.start, so myIsRunning already shows whether doStart finished the
		// script.
		validateTimer();

		myTimer.onTick.add(tick);
	}
	
	@Override
	protected void finish() {
		if(!myIsRunning) {
			D.severe("TimerScript.finish(), unexpected call, the script instanceof not running");
			return;
		}
		
		myTimer.stop();
		
		myTimer.onTick.remove(tick);
		
		super.finish();
	}
	
	protected void doTick(Event event) {
		// to be overriden
	}
	
	private void validateTimer() {
		if(myIsPlay && myIsRunning) {
			myTimer.start();
		} else {
			myTimer.stop();
		}
	}
	
	@Override
	public void setPlay(boolean value) {
		if(myIsPlay != value) {
			super.setPlay(value);
			validateTimer();
		}
	}

	public Timer getTimer() {
		return myTimer;
	}
}
