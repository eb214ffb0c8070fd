/*
 * Barks a random dog sound at random delays of up to one minute. update starts a chain only when
 * no event is pending. Each fired event plays its sound and schedules the next, so once started
 * the chain runs without any further update calls until it is run with force set.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class DogMultiSoundController extends MultiSoundController {
	private TimerQueueEvent myPendingEvent;

	public DogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update(){
		if(myPendingEvent == null){
			scheduleSound();
		}
	}

	private void scheduleSound() {
		long d = (long)(60000 * Math.random());

		int soundId = RandomUtil.rangeInt(1, 10);
		final String name = "dog-" + StringUtil.zeroPad(soundId);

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
		float pan = RandomUtil.range2(-1, +1);
		double r = Math.random();
		// The volume is 0.1 to 0.3 times 0.4, which is about 0.04 to 0.12.
		double volume = 0.1f + r * 0.2f;
		volume *= 0.1f * 4;
		
		RsSoundPool.Sound s = myPool.requestSound(url);
		s.loop = 0;
		s.pan = pan;
		s.volume = (float) volume;
		s.start();
	}
}
