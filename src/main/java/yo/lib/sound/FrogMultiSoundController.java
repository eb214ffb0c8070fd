/*
 * Croaks frogs at random intervals outside winter and the naked season. The delay factor starts at
 * 10 and is rescaled near the horizon when the sun is not rising, doubled by light rain, and set
 * to NaN by other rain or frost. A changed factor replaces the pending event, and each event plays
 * a frog sound picked when the event was scheduled and then schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class FrogMultiSoundController extends MultiSoundController {
	private float myDelayFactor = Float.NaN;
	private TimerQueueEvent myPendingEvent;

	public FrogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update(){
		UniversalSoundContext c = mySoundContext;
		float delayFactor = Float.NaN;

		if(!c.isWinterOrNaked()){
			delayFactor = 10;
			// The factor is rescaled only while the sun is not rising: with linearReflection over
			// -1 to 0 below the horizon, or over 0 to 1 for elevations below 1. At an elevation of
			// 1 or more, or while the sun is rising, the factor stays 10.
			if(!Double.isNaN(c.sunElevation) && (!c.isSunRising)){
				if(c.sunElevation < 0){
					delayFactor *= MathUtil.linearReflection((float)c.sunElevation, -1, 0, 1, 0.1f);
				} else {
					if(c.sunElevation < 1){
						delayFactor *= MathUtil.linearReflection((float)c.sunElevation, 0, 1, 0.1f, 1);
					}
				}
			}

			if(c.rainIntensity != null){
				if(c.rainIntensity == "light"){
					delayFactor *= 2;
				} else {
					delayFactor = Float.NaN;
				}
			}

			if(c.tem < 0){
				delayFactor = Float.NaN;
			}
		}
		
		
		if(myDelayFactor != delayFactor){
			myDelayFactor = delayFactor;
			if(myPendingEvent != null){
				mySoundContext.timerQueue.removeEvent(myPendingEvent);
			}
			if(!Float.isNaN(myDelayFactor)){
				scheduleSound();
			}
		}
	}

	private void scheduleSound(){
		long d;
		// A 3% chance makes the delay range four times longer, up to 40 seconds at the base
		// factor.
		if(Math.random() < 0.03) {
			d = (long)(4 * myDelayFactor * 1000 * Math.random());
		} else {
			d = (long)(myDelayFactor * 1000 * Math.random());
		}

		final String name = "frog-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 12));

		myPendingEvent = new TimerQueueEvent(d){

			@Override
			public void run(boolean force) {
				myPendingEvent = null;
				if(force) return;
				startSound(name);
				scheduleSound();
			}
			
		};
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}

	private void startSound(String name) {
		String url = "yolib/" + name;
		
		RsSoundPool.Sound s = myPool.requestSound(url);
		s.loop = 0;
		s.pan = RandomUtil.range2(-1, +1);
		float r = (float)Math.random();
		// The volume is 0.2 plus r to the fourth power, scaled by 0.8, which gives 0.16 up to
		// 0.96.
		float volume = 0.2f + 1 * r * r * r * r;
		volume *= 0.2f * 4;
		s.volume = volume;
		s.start();
	}
}
