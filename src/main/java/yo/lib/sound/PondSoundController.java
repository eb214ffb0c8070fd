/*
 * Plays occasional goose, heron and crane calls over the pond by daylight outside the winter and
 * naked seasons, and also drives the frog and duck controllers. update derives a delay factor from
 * the sun elevation and restarts scheduling only when that factor changes. scheduleSound then
 * keeps a chain of one pending timer event in the context's queue, where each event plays a sound
 * and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class PondSoundController extends MultiSoundController {
	private RsSoundPool mySoundPool;
	/**
	 * NaN means no calls are scheduled, as at night, in winter or in the naked season.
	 */
	private float myDelayFactor = Float.NaN;
	private TimerQueueEvent myPendingEvent;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;

	public PondSoundController(UniversalSoundContext c) {
		super(c);
		
		mySoundPool = new RsSoundPool(c.soundManager);
		mySoundContext.add(mySoundPool);
		
		myFrogController = new FrogMultiSoundController(c);
		myDuckController = new DuckMultiSoundController(c);
	}

	public void update() {
		myFrogController.update();
		myDuckController.update();
		
		UniversalSoundContext c = mySoundContext;
		float delayFactor = Float.NaN;
		if (!c.isWinterOrNaked() && !Double.isNaN(c.sunElevation) && c.sunElevation > 0) {
			delayFactor = 100;
			// The base of 100 seconds is halved and then scaled by a linearReflection of the sun
			// elevation taken over 0 to 8 with bounds 10 and 1.
			delayFactor *= 0.5f*MathUtil.linearReflection((float) c.sunElevation, 0, 8, 10, 1);
		}
		
		// Because NaN != NaN is true in Java, a NaN factor enters this branch on every update, but
		// it then only cancels any pending event.
		if (myDelayFactor != delayFactor) {
			myDelayFactor = delayFactor;
			
			if (myPendingEvent != null)
				c.timerQueue.removeEvent(myPendingEvent);
			
			if (!Float.isNaN(delayFactor))
				scheduleSound();
		}
	}
		
	private void scheduleSound() {
		// The delay is uniform between zero and the factor in seconds, so a factor of 50 gives a
		// wait of 0 to 50 s.
		long ms = (long) (myDelayFactor*1000f*Math.random());
		String soundName = null;
		float random = (float) Math.random();
		// There is a 30% chance of goose, 30% of heron and 40% of crane; Math.random is below 1,
		// so one branch is always taken.
		if (random < 0.3)
			soundName = "goose-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 3));
		else if (random < 0.6)
			soundName = "heron-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 3));
		else if (random < 1)
			soundName = "crane";
		final String ambientSoundName = "yolib/" + soundName;
		myPendingEvent = new TimerQueueEvent(ms) {
			@Override
			public void run(boolean isCanceled) {
				myPendingEvent = null;
				if (!isCanceled) {
					float pan = RandomUtil.range2(-1, 1);
					// Volume falls between 0.04 and 0.24.
					float volume = (float) ((0.01 + Math.random()*0.05)*4);
					
					RsSoundPool.Sound sound = myPool.requestSound(ambientSoundName);
					sound.pan = pan;
					sound.volume = volume;
					sound.start();
					// Rescheduling keeps the chain going until update removes the pending event.
					scheduleSound();
				}
			}
		};
		
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}
	
	
}
