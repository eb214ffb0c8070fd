/*
 * Runs one lightning strike through timed stages: a start delay, a flash of set length, then an
 * optional delay before a sound plays. A single Timer is reused for every stage, and the tick
 * listener advances myState and re-arms the timer with the next delay. Callers follow progress
 * through the onFlashStart, onFlashEnd and onFinish callbacks, which must be assigned before
 * start(). finish() ends the sequence, either normally or early through dispose().
 */
package yo.lib.stage.model.thunder;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.Timer;

public class Thunderbolt {
	
	static private long ourUinCounter = 1;

	private static final int STATE_START = 0;
	private static final int STATE_FLASH = 2;
	private static final int STATE_SOUND_DELAY = 3;
	private static final int STATE_SOUND = 4;
	
	private float myPower;
	private long myStartDelay;
	private long myFlashDelay;
	private long mySoundDelay;
	private String myUin;
	private Timer myTimer;
	private int myState;
	
	public RsSoundPool.Sound sound;
	
	
	public Thunderbolt(float power, long startDelayMs, long flashDurationMs, long soundDelayMs) {
		myState = STATE_START;
		myPower = power;
		myStartDelay = startDelayMs;
		myFlashDelay = flashDurationMs;
		mySoundDelay = soundDelayMs;
		// Ids come from a counter shared by all instances, so each new bolt gets the next number
		// as a string, e.g. "1", then "2".
		myUin = "" + (ourUinCounter++);
		
		myTimer = new Timer(myStartDelay, 1);
	}
	
	public void dispose() {
		finish();
	}
	
	public void start() {
		myState = STATE_START;
		myTimer.onTick.add(onTick);
		myTimer.start();
	}
	
	private EventListener onTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (myState == STATE_START) {
				myState = STATE_FLASH;
				if (onFlashStart != null)
					onFlashStart.run(Thunderbolt.this);
				myTimer.setDelay(myFlashDelay);
				myTimer.reset();
				myTimer.start();
			}
			else if (myState == STATE_FLASH) {
				myState = STATE_SOUND_DELAY;
				if (onFlashEnd != null)
					onFlashEnd.run(Thunderbolt.this);
				// Without a sound there is nothing to wait for, so the bolt finishes right after
				// the flash.
				if (sound == null) {
					finish();
				}
				else {
					myTimer.setDelay(mySoundDelay);
					myTimer.reset();
					myTimer.start();
				}
			}
			else if (myState == STATE_SOUND_DELAY) {
				myState = STATE_SOUND;
				if (sound != null)
					sound.start();
				finish();
			}
		}
	};
	
	private void finish() {
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		sound = null;
		// When disposed mid-flash, onFlashEnd has not fired yet, so it is sent here to pair every
		// onFlashStart with an end.
		if (myState == STATE_FLASH && onFlashEnd != null)
			onFlashEnd.run(this);
		if (onFinish != null)
			onFinish.run(this);
	}
	
	public float getPower() {
		return myPower;
	}
	
	public String getUin() {
		return myUin;
	}
	
	public boolean isFlash() {
		return myState == STATE_FLASH;
	}

	public float pan = 0;
	
	public Callback onFlashStart;
	public Callback onFlashEnd;
	public Callback onFinish;
	
	static public abstract class Callback {
		public abstract void run(Thunderbolt b);
	}
}
