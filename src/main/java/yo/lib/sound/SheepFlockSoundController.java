/*
 * Plays a "goat" sound at random intervals of up to two minutes while the sun is at or above the
 * horizon. The owner sets the public volumeFactor and pan.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;

public class SheepFlockSoundController extends MultiSoundController {

	private TimerQueueEvent myPendingEvent;
	
	public float volumeFactor = 1;
	
	public float pan = 0;

	private boolean myIsRunning = false;

	public SheepFlockSoundController(UniversalSoundContext c) {
		super(c);
	}
	
	public void update() {
		// A NaN elevation compares false, so it counts as not running.
		boolean isRunning = mySoundContext.sunElevation >= 0;
		
		if (myIsRunning != isRunning) {
			if (myPendingEvent != null) {
				mySoundContext.timerQueue.removeEvent(myPendingEvent);
			}
			
			// The event is dropped before the flag is stored, so a stop never leaves a stale event
			// to fire.
			myIsRunning = isRunning;
			
			if (isRunning)
				scheduleSound();
		}
	}
	
	private void scheduleSound() {
		// random delay of up to two minutes
		long ms = (long) (Math.random()*2*60*1000);
		myPendingEvent = new TimerQueueEvent(ms) {
			@Override
			public void run(boolean isCanceled) {
				myPendingEvent = null;
				if (!isCanceled) {
					startSound("goat");
					
					scheduleSound();
				}
			}
		};
		
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}
	
	private void startSound(String id) {
		RsSoundPool.Sound sound = myPool.requestSound("yolib/" + id);
		// Base volume is 0.05 to 0.1, then scaled by volumeFactor and clamped to 0..1.
		double volume = 0.05f + Math.random()*0.05f;
		sound.volume = Math.min(1, Math.max(0, (float) (volume*volumeFactor)));
		sound.pan = pan;
		sound.start();
	}

}
