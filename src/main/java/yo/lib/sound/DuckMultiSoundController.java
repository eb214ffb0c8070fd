/*
 * Quacks at random intervals outside winter and the naked season. The rain intensity and
 * temperature come from this object's public fields, not from the context, so callers set them. A
 * change in the delay factor replaces the pending event, as in the other multi sound controllers,
 * and each fired event picks a duck sound id, plays it and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class DuckMultiSoundController extends MultiSoundController {
	private float myDelayFactor = Float.NaN;
	private TimerQueueEvent myPendingEvent;
	public float windSpeed;
	public float sunElevation;
	public float tem;
	public String rainIntensity;
	public boolean isSunRising;
	public String seasonId;

	public DuckMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update(){
		UniversalSoundContext c = mySoundContext;
		float delayFactor = Float.NaN;

		// The base factor is 10 seconds. Light rain doubles it to 20, other rain silences the
		// ducks, and so does a temperature below zero.
		if(!c.isWinterOrNaked()){
			delayFactor = 10;

			if(rainIntensity != null){
				if(rainIntensity == "light"){
					delayFactor *= 2;
				} else {
					delayFactor = Float.NaN;
				}
			}

			if(tem < 0){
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
		// With a factor of 10, most delays are up to 10 seconds. One time in a hundred the delay
		// can reach 40 seconds.
		if(Math.random() < 0.01) {
			d = (long)(4 * myDelayFactor * 1000 * Math.random());
		} else {
			d = (long)(myDelayFactor * 1000 * Math.random());
		}

		myPendingEvent = new TimerQueueEvent(d){

			@Override
			public void run(boolean force) {
				myPendingEvent = null;
				if(force) return;
				int soundId = RandomUtil.rangeInt(1, 8);
				startSound(soundId);
				scheduleSound();
			}
			
		};
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}

	private void startSound(int id) {
		String name = "duck-" + StringUtil.zeroPad(id);
		String url = "yolib/" + name;

		// sounds 4 to 7 are repeated a few times
		int loop = id >= 4 && id <= 7 ? RandomUtil.rangeInt(1, 5) - 1 : 0;
		float pan = RandomUtil.range2(-1, +1);
		float r = (float) Math.random();
		// The fourth power of r pushes most values toward the quiet end. For example, r = 0.5
		// gives (0.2 + 0.0625) * 2 = 0.525, and the full range is 0.4 up to 2.4.
		float volume = 0.2f + 1f * r * r * r * r;
		volume *= 0.5f * 4;
		
		RsSoundPool.Sound s = myPool.requestSound(url);
		s.loop = loop;
		s.pan = pan;
		s.volume = volume;
		s.start();
	}
}
