/*
 * Plays an alarm as an endless run of random short bird sounds, with occasional farm animals.
 * doStart records the start time and queues one timer event. Each event plays its chosen sound and
 * queues the next one after a random delay under two seconds, until doStop removes the pending
 * event. While ringFadeIn is set, the first 15 seconds ramp the volume up from zero and pick only
 * bird sounds.
 */
package yo.app.alarm;

import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class VillageAlarmProgram extends AlarmProgram {
	private static final int CUCKOO_INDEX = 15;
	private static final int[] FREQUENT = {1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private static final int TRR_INDEX = 5;
	/**
	 * The one queued event, or null once it has fired; doStop removes it to end the chain.
	 */
	private TimerQueueEvent myPendingEvent;
	private long myStartMs;
	private float myVolume = 0.0F;

	public VillageAlarmProgram(RsSoundManager manager) {
		super(manager);
	}

	protected void doStart() {
		this.myStartMs = System.currentTimeMillis();
		this.scheduleSound();
	}

	protected void doStop() {
		if(this.myPendingEvent != null) {
			this.myTimerQueue.removeEvent(this.myPendingEvent);
		}

	}

	private void scheduleSound() {
		long delay = (long)(2000.0D * Math.random());
		long elapsed = System.currentTimeMillis() - this.myStartMs;
		String soundName = null;
		int loop = 0;
		float m = 1.0F;
		boolean variation = false;
		boolean fadeIn;
		if(this.ringFadeIn && elapsed <= 15000L) {
			fadeIn = true;
		} else {
			fadeIn = false;
		}

		int instance;
		if(fadeIn) {
			if(this.ringFadeIn) {
				// Linear ramp: at 6000 ms elapsed the volume factor is 6000 / 15000 = 0.4.
				this.myVolume = (float)elapsed / 15000.0F;
			}
		} else {
			this.myVolume = 1.0F;
			// occasionally play a farm animal instead of a bird
			if(Math.random() < 0.05D) {
				variation = true;
				// Within that 5%, this second roll gives 5% horse, 15% cow, 70% rooster and 10%
				// goat; these keep a base volume of 1 rather than 0.1.
				double rand = Math.random();
				if(rand < 0.05D) {
					int index = RandomUtil.rangeInt(1, 2);
					soundName = "horse_neigh-" + StringUtil.zeroPad(index);
				} else if(rand < 0.2D) {
					instance = RandomUtil.rangeInt(1, 4);
					soundName = "moo-" + StringUtil.zeroPad(instance);
				} else if(rand < 0.9D) {
					instance = RandomUtil.rangeInt(1, 3);
					soundName = "rooster-" + StringUtil.zeroPad(instance);
				} else {
					soundName = "goat";
				}
			}
		}

		if(!variation) {
			// While fading in, 10% of picks are instance 15 (70% of them) or 5 (30%), the values
			// of CUCKOO_INDEX and TRR_INDEX; other picks come from FREQUENT.
			if(fadeIn && Math.random() < 0.1D) {
				if(Math.random() < 0.7D) {
					instance = 15;
				} else {
					instance = 5;
				}
			} else {
				int k = RandomUtil.rangeInt(0, FREQUENT.length - 1);
				instance = FREQUENT[k];
			}

			soundName = "multi_tweet-" + StringUtil.zeroPad(instance);
			if(instance == 5) {
				loop = 0;
				m = 0.1F;
			} else {
				float r = (float)Math.random();
				// About 30% of other birds repeat, using rangeInt(2, 5) minus one; r below 0.02
				// instead uses rangeInt(5, 8) minus one.
				if(r < 0.3F) {
					loop = RandomUtil.rangeInt(2, 5) - 1;
					if(r < 0.02F) {
						loop = RandomUtil.rangeInt(5, 8) - 1;
						m = 0.1F;
					} else {
						m = 0.1F;
					}
				} else {
					m = 0.1F;
				}
			}
		}

		final float finalVolume = m;
		final String finalName = soundName;
		final int finalLoopCount = loop;
		this.myPendingEvent = new TimerQueueEvent(delay) {
			public void run(boolean cancelled) {
				VillageAlarmProgram.this.myPendingEvent = null;
				if(!cancelled) {
					VillageAlarmProgram.this.startSound(finalName, finalVolume, finalLoopCount);
					VillageAlarmProgram.this.scheduleSound();
				}

			}
		};
		this.myTimerQueue.insertEvent(this.myPendingEvent);
	}

	private void startSound(String name, float soundIbaseVolume, int loop) {
		String path = "yolib/" + name;
		float pan = RandomUtil.range2(-1.0F, 1.0F);
		// Example: a random 0.25 gives (0.1 + 0.125) × 4 = 0.9; times environment factor 1, base
		// 0.1 and fade volume 0.4, that gives 0.036.
		float volume = (float)((0.1F + 0.5D * Math.random()) * 4.0D * this.getEnvironmentVolumeFactor() * soundIbaseVolume * this.myVolume);
		RsSoundPool.Sound snd = this.myPool.requestSound(path);
		snd.loop = loop;
		snd.pan = pan;
		snd.volume = volume;
		snd.start();
	}
}
