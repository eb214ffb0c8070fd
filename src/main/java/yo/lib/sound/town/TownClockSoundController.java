/*
 * Plays town-clock chimes while the stage moment is live and playback is on. A one-second timer
 * reads the moment's local minute count. Each time it steps forward by exactly one minute, :00
 * runs a ChimesScript with the hour's strikes, :30 plays the half-hour chime and :15 or :45 the
 * quarter chime. validateLiveMode starts or stops the timer on moment and play changes, and keeps
 * liveTick subscribed only while the timer runs. All sounds go through a private pool that setPlay
 * pauses or resumes.
 */
package yo.lib.sound.town;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.lib.stage.model.YoStageModel;

public class TownClockSoundController {
	
	public float volumeFactor = 1;
	
	private Moment myMoment;
	private Ticker myTicker;
	private Timer myLiveTimer;
	/**
	 * -1 means no reading yet, so the first reading is only recorded and plays nothing.
	 */
	private long myLastMinuteCount = -1;
	private RsSoundPool myPool;
	private boolean myIsPlay = false;
	private ChimesScript myChimesScript;
	
	public TownClockSoundController(RsSoundManager soundManager, YoStageModel stageModel) {
		myMoment = stageModel.moment;
		myTicker = stageModel.ticker;
		myMoment.onChange.add(onMomentChange);
		myLiveTimer = new Timer(1000);
		myPool = new RsSoundPool(soundManager);
		
		// myIsPlay is still false here, so the timer stays stopped until setPlay(true).
		validateLiveMode();
	}
	
	public void dispose() {
		if (myChimesScript != null) {
			myChimesScript.cancel();
			myChimesScript = null;
		}
		myPool.dispose();
		myPool = null;
		
		// liveTick is only subscribed while the timer runs, so it is removed only in that case.
		if (myLiveTimer.isRunning())
			myLiveTimer.onTick.remove(liveTick);
		myLiveTimer = null;
		
		myMoment.onChange.remove(onMomentChange);
		myMoment = null;
	}

	private void validateLiveMode() {
		boolean isTimerRunning = myMoment.isLive() && myIsPlay;
		if (myLiveTimer.isRunning() != isTimerRunning) {
			myLiveTimer.setPlay(isTimerRunning);
			if (isTimerRunning) {
				myLiveTimer.onTick.add(liveTick);
				// The current minute is recorded at once, so the first chime waits for a real
				// minute change.
				reflectLiveTime();
			} else 
				myLiveTimer.onTick.remove(liveTick);
		}
	}

	private EventListener onMomentChange = new EventListener() {

		@Override
		public void onEvent(Event val) {
			validateLiveMode();
		}
		
	};
	
	private EventListener liveTick = new EventListener() {

		@Override
		public void onEvent(Event val) {
			reflectLiveTime();
		}
		
	};
	
	private void reflectLiveTime() {
		Date t = myMoment.requestLocalTime();
		long minutes = TimeUtil.getMinuteCount(t);
		if (myLastMinuteCount != minutes) {
			if (myLastMinuteCount != -1) {
				long dt = minutes - myLastMinuteCount;
				// Jumps of more than a minute, or backwards, as after seeking time, play nothing
				// and only update the count.
				if (dt == 1) {
					int m = (int) (minutes%60);
					// Example: a minute count of 780 gives m = 0 and h = 13, which plays an hour
					// with one strike.
					int h = (int) ((minutes/60)%24);
					if (m%60 == 0)
						playHour(h);
					else if (m == 30)
						playHalfHour();
					else if (m == 15 || m == 45)
						playQuaterHour();
				}
			}
			myLastMinuteCount = minutes;
		}
	}
	
	public void playHour(int h) {
		if (myChimesScript != null)
			myChimesScript.cancel();
		
		myChimesScript = new ChimesScript(this);
		// Twelve-hour strikes: h 0 and 12 give 12 strikes, and h 20 gives 8.
		myChimesScript.strikeCount = (h%12 == 0) ? 12 : h%12;
		
		
		myChimesScript.melodyName = null;
		
		// At 12 and 20 a 2000 ms melody plays before the strikes.
		if (h == 12 || h == 20) {
			myChimesScript.melodyName = "chimes_melody";
			myChimesScript.melodyMs = 2000; 
		}
		
		myChimesScript.start();
		// The script takes the current play state, so it starts paused if playback is off.
		myChimesScript.setPlay(myIsPlay);
	}

	private void playHalfHour() {
		startSound("chimes_half_hour");
	}

	private void playQuaterHour() {
		startSound("chimes_quarter_hour");
	}
	
	public void playCuckoo() {
		startSound("cuckoo_chime_1");
	}
	
	public void setPlay(boolean play) {
		if (myIsPlay != play) {
			myIsPlay = play;
			// The live timer is revalidated, and the pool and any running chime script are paused
			// or resumed with it.
			validateLiveMode();
			myPool.setPlay(play);
			if (myChimesScript != null)
				myChimesScript.setPlay(myIsPlay);
		}
	}
	
	public void startSound(String name) {
		startSound(name, 1);
	}
	
	public void startSound(String name, float volume) {
		RsSoundPool.Sound sound = myPool.requestSound("yolib/" + name);
		sound.loop = 0;
		sound.pan = 0;
		// Example: volume 1 with volumeFactor 0.1 gives 0.05; the result is clamped to 0..1.
		sound.volume = Math.min(1, Math.max(0, 0.5f*volume*volumeFactor));
		sound.start();
	}

	public Ticker getTicker() {
		return myTicker;
	}


}
