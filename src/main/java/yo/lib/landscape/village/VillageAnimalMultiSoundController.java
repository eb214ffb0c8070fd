/*
 * Plays random rooster or goat sounds while the sun is above the horizon, at random intervals
 * scaled by a delay factor derived from sun elevation. update recomputes the factor; when it
 * changes, the pending timer event is removed and a new chain is scheduled. Each fired event plays
 * one sound and schedules the next, so the chain continues until the factor becomes NaN.
 */
package yo.lib.landscape.village;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class VillageAnimalMultiSoundController extends MultiSoundController {
	
	private TimerQueueEvent myPendingEvent;

	private float myDelayFactor;

	public VillageAnimalMultiSoundController (UniversalSoundContext lc) {
		super(lc);
		myDelayFactor = Float.NaN;
	}
	
	public void update () {
		double sunElevation = mySoundContext.sunElevation;

		// calculate delay factor for playing sounds
		float delayFactor = Float.NaN;
		// At or below the horizon, or with no elevation, the factor stays NaN and no sound is
		// scheduled.
		if (!Double.isNaN(sunElevation) && sunElevation > 0) {
			float sunBias = MathUtil.linearReflection((float)sunElevation, 0, 8, 10, 1f);
			delayFactor = sunBias*100;
		}
		// NaN != NaN is true, so while the sun is down this branch runs on every update; it only
		// removes a pending event and schedules nothing.
		if (myDelayFactor != delayFactor) {
			myDelayFactor = delayFactor;
			if (myPendingEvent != null) {
				mySoundContext.timerQueue.removeEvent(myPendingEvent);
			}
			if (!Float.isNaN(myDelayFactor)) {
				scheduleSound();
			}
		}
	}
	
	private void scheduleSound(){
		// The delay is uniform between 0 and twice the factor in seconds; a factor of 100 gives
		// 0–200 s, about 100 s on average.
		long delay = (long)(myDelayFactor*1000*Math.random()*2);
		
		String resIdSpecificPart = "";
		
		float v = (float)Math.random();
		// About 90% of sounds are one of the rooster variants, numbered from 1 and zero-padded;
		// the rest are the goat.
		if (v < 0.9) resIdSpecificPart = "rooster-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 3));
		else if (v < 1f) resIdSpecificPart = "goat";
		
		String resId = "yolib/" + resIdSpecificPart;
		
		myPendingEvent = new TimerQueueEvent(delay) {
			
			@Override
			public void run (boolean cancelled) {
				// Cleared first so that update does not try to remove an event that has already
				// fired.
				myPendingEvent = null;
				if (!cancelled) {
					float pan = RandomUtil.range2(-1, 1);
					// (0.05 to 0.15) × 4 gives a volume between 0.2 and 0.6.
					float volume = (float)(Math.random()*0.1 + 0.05)*4;
					RsSoundPool.Sound sound = myPool.requestSound(resId);
					sound.loop = 0;
					sound.pan = pan;
					sound.volume = volume;
					sound.start();
					// Reschedules with the current myDelayFactor, continuing the chain.
					scheduleSound();
				}
			}
		};
		
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}

}
