/*
 * Plays random bird tweets through the shared timer queue while weather and season allow. update
 * derives a delay factor from sun elevation, rain, temperature, wind and season, and NaN means
 * silence. When the factor changes, the pending event is removed, and a new chain of events starts
 * if the factor is a number. Each event plays one tweet and schedules the next, and a forced run
 * ends the chain.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.location.climate.SeasonMap;

public class BirdMultiSoundController1 extends MultiSoundController {
    private static final float BIRD_TWEET_VOLUME_FACTOR = 0.2f;
    /**
     * These are the ids drawn on most turns. Ids 5 and 15 are left out here and are reached only
     * on the rarer branches of scheduleSound.
     */
    private static final int[] FREQUENT = new int[] {1,2,3,4, 6,7,8, 9,10,11,12,13,14};
    private static final int CUCKOO_INDEX = 15;
    private static final int TRR_INDEX = 5;
    private TimerQueueEvent myPendingEvent;
    private float myDelayFactor = Float.NaN;


    public BirdMultiSoundController1(UniversalSoundContext context) {
        super(context);
    }

	public void update(){
		UniversalSoundContext c = mySoundContext;
		float delayFactor = Float.NaN;

		// A factor exists only while the sun is above the horizon. Otherwise it stays NaN, and the
		// later checks can only turn it back into NaN.
		if(!Double.isNaN(c.sunElevation) && c.sunElevation > 0){
			delayFactor = MathUtil.linearReflection((float)c.sunElevation, 0, 8, 10, 1) * 1.0f;
		}

		if(c.rainIntensity != null){
			if(c.rainIntensity == "light"){
				delayFactor *= 2.0f;
			} else {
				delayFactor = Float.NaN;
			}
		}

        if (c.tem < 0) {
            delayFactor = Float.NaN;
        }

		if(c.windSpeed > 12){
			delayFactor = Float.NaN;
		}

		if(!Float.isNaN(delayFactor)){
			boolean endOfSeason = c.seasonId == SeasonMap.SEASON_WINTER || c.seasonId == SeasonMap.SEASON_NAKED;
			if(endOfSeason){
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
		// There is a 1% chance of a delay of up to 20 seconds regardless of the factor. Otherwise
		// the delay is up to 5000 ms times the factor; a factor of 2, for example, gives up to 10
		// seconds.
		if(Math.random() < 0.01f){
			d = (long)(20000 * Math.random());
		} else {
			d = (long)(5000 * Math.random() * myDelayFactor);
		}

        int soundId = TRR_INDEX;
        // 98% of the time a FREQUENT id is picked. Of the remaining 2%, about 70% give the cuckoo
        // and 30% keep TRR_INDEX.
        if (Math.random() < 0.98) {
            int length = FREQUENT.length - 1;
            int range = RandomUtil.rangeInt(0, length);
            soundId = FREQUENT[range];
        }
        else if (Math.random() < 0.7) {
            soundId = CUCKOO_INDEX;
        }

        final String name = "multi_tweet-" + StringUtil.zeroPad(soundId);

        int loop = 0;

        // The trill (id 5) is never looped. Any other sound is looped with a 30% chance, using the
        // larger range when the same random value is below 0.02.
        if (soundId != 5) {
            float random = (float) Math.random();
            if (random < 0.3f) {
                loop = RandomUtil.rangeInt(2, 5) - 1;
                if (random < 0.02f) {
                    loop = RandomUtil.rangeInt(5, 8) - 1;
                }
            }
        }

        final int finalLoop = loop;

		myPendingEvent = new TimerQueueEvent(d){

			@Override
			public void run(boolean force) {
				myPendingEvent = null;
				if(force) return;
				startSound(name, finalLoop);
				scheduleSound();
			}
			
		};
		mySoundContext.timerQueue.insertEvent(myPendingEvent);
	}

	

	private void startSound(String name, int loop) {
		String url = "yolib/" + name;
		float pan = RandomUtil.range2(-1, +1);
		double r = Math.random();
		// r is in [0, 1), so this gives 0.1 to 0.6, and after the factor of 0.8 the final volume
		// is 0.08 to 0.48.
		double volume = 0.1f + r * 0.5;
		volume *= BIRD_TWEET_VOLUME_FACTOR * 4;
		
		RsSoundPool.Sound s = myPool.requestSound(url);
		s.loop = loop;
		s.pan = pan;
		s.volume = (float) volume;
		s.start();
	}
}
