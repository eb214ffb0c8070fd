/*
 * Finishes a script once a set number of milliseconds has passed. While it is running and playing,
 * tickTicker is subscribed to the ticker's onTick, and doTick adds each delta to the elapsed
 * count. When the count reaches the delay, doTick calls finish; doFinish and setPlay(false) both
 * unsubscribe.
 */
package rs.lib.script;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

/**
 * 
 * Pause script for x ms.
 *
 */
public class DelayScript extends Script {

	private Ticker myTicker;
	
	private EventListener tickTicker = new EventListener() {
		public void onEvent(Event event) {
			float deltaMs = myTicker.lastDeltaMs;
			tick(deltaMs);
		}
	};
	
	private long myElapsedMs = 0;
	private long myDelay;
	
	public DelayScript() {
		this(1000);
	}
	
	public DelayScript(long delay) {
		if(delay == -1) throw new Error("delay is -1");
		myDelay = delay;
	}
	
	@Override
	protected void doStart() {
		
		myElapsedMs = 0;
		if(myIsPlay) {
			if(myTicker != null) myTicker.onTick.add(tickTicker);
		}
	}
	
	
	@Override
	protected void doFinish() {
		if(myTicker != null) myTicker.onTick.remove(tickTicker);
	}
	
	@Override
	public void setPlay(boolean value) {
		if(myIsPlay == value) return;
		super.setPlay(value);
		if(value) {
			if(myIsRunning) {
				if(myTicker != null) myTicker.onTick.add(tickTicker);
			}
		} else {
			if(myTicker != null) myTicker.onTick.remove(tickTicker);
		}
	}

	/**
	 * Accumulates the elapsed time and finishes once the delay is reached
	 */
	@Override
	protected void doTick(float deltaMs) {
		// The compound assignment casts the sum back to long, so each tick's fraction is dropped:
		// with 16.7 ms ticks the count goes 16, 32, 48.
		myElapsedMs += deltaMs;
		if(myElapsedMs >= myDelay) {
			finish();
		}
	}
	
	public void setDelay(long delay) {
		if(myIsRunning) throw new Error("DelayScript, script is running");
		myDelay = (long)(delay * D.slowFactor);
	}
	public float getDelay() {
		return myDelay;
	}
	
	@Override
	public void setTicker(Ticker ticker) {
		// The ticker is stored in this class's own field, not the base class's, so ticks reach
		// doTick only through tickTicker.
		myTicker = ticker;
		
		if(myIsPlay && myIsRunning) myTicker.onTick.add(tickTicker);  
	}
}
