/*
 * Brings a walking horse to a halt. It plays the horse's stop track script while a 33 ms timer
 * slides the horse along x, and finishes when that track script ends. Play state goes to both the
 * track script and the timer. doFinish tears both down on any finish, but only a finish that was
 * not cancelled resets firstLeg to 0 and calls controlPoint.
 */
package yo.lib.animals.horse.script;

import rs.lib.D;
import rs.lib.display.TrackScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

/**
 * Note: horse must have been walking.
 * 
 */
public class HorseStopScript extends HorseScript {
	public HorseStopScript(Horse horse) {
		super(horse);
	}

	private TrackScript myTrackScript;
	private Timer myTimer;
	private float myDx = 1;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Horse h = getHorse();
			h.setX(h.getX() + myDx);
		}
	};
	private Callback onTrackScriptFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			if (myIsRunning) finish();
		}
	};

	@Override
	protected void doStart() {
		// A firstLeg of 0 is the state this script leaves behind on finish, so there is nothing to
		// stop.
		if (getHorse().firstLeg == 0) finish();
		else {
			float v = 25;
			if (getHorse().getRole() == 1) v = 10;
			// With the head down the speed is 8 for every role.
			if (getHorse().headDown) {
				if (getHorse().getRole() == 1) v = 8;
				else v = 8;
			}
			
			if (getHorse().getDirection() == 1) v = -v;
			
			myTrackScript = getHorse().createStopTrackScript();
			myTrackScript.onFinishCallback = onTrackScriptFinish;
			myTrackScript.setPlay(isPlay());
			myTrackScript.start();

			myTimer = new Timer(33);
			// The speed is spread per tick; for example, v=25, a delay of 33 and a slowFactor of 1
			// give about 0.76 per tick, negated for direction 1.
			myDx = v / (float)myTimer.getDelay() / D.slowFactor;
			myTimer.onTick.add(tick);
			validateTimer();
		}
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}
	
	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}
	
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		
		if (!isCancelled()) {
			getHorse().firstLeg = 0;
			getHorse().controlPoint();
		}
	}
}
