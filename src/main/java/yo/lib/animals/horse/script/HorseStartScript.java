/*
 * Plays the start-walk track that matches the head pose while sliding the horse sideways on a 33
 * ms timer. The script is skipped when a step is already under way (firstLeg not 0). When it
 * finishes without cancel, it records firstLeg and signals a horse control point so the next
 * script can follow.
 */
package yo.lib.animals.horse.script;

import rs.lib.D;
import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseStartScript extends HorseScript {

	private TrackScript myTrackScript;
	private float myDx = 1;
	private Timer myTimer;
	/**
	 * Never changed, so the left start variants are always chosen and firstLeg always becomes 1.
	 */
	private int myFirstLeg = 1;

	public HorseStartScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
		// Direction 1 shifts left, any other direction right, by 10 px scaled by bodyScale.
		float dx = (getHorse().getDirection() == 1) ? -10 : 10;
		dx *= getHorse().bodyScale;
		String name;
		if (getHorse().headDown) {
			if (myFirstLeg == 1)
				name = Horse.START_WALK_HEAD_DOWN_LEFT;
			else
				name = Horse.START_WALK_HEAD_DOWN_RIGHT;
		} else {
			if (myFirstLeg == 1)
				name = Horse.START_WALK_LEFT;
			else
				name = Horse.START_WALK_RIGHT;
		}
		MovieClipPlayer mcp = getHorse().getTrackStack()
				.selectTrackByName(name);
		myTrackScript = new TrackScript(mcp);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		myTimer = new Timer(33);
		// Per-tick shift: e.g. dx 10, a 33 ms delay and D.slowFactor 1 give about 0.30 px each
		// tick.
		myDx = dx / myTimer.getDelay() / D.slowFactor;
		myTimer.onTick.add(tick);
		validateTimer();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(play);
			validateTimer();
		}
	}

	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null)
			myTrackScript.cancel();
		// firstLeg is stored only after a full start, so a cancelled start still counts as
		// standing.
		if (!isCancelled()) {
			getHorse().firstLeg = myFirstLeg;
			getHorse().controlPoint();
		}
	}

	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event ev) {
			Horse horse = getHorse();
			// The shift follows the timer, not the track's frames, so it keeps going until finish
			// stops the timer.
			horse.setX(horse.getX() + myDx);
		}
	};

	private Callback onTrackScriptFinish = new Callback() {

		@Override
		public void onEvent(Script value) {
			if (myIsRunning) {
				finish();
			}
		}
	};

}
