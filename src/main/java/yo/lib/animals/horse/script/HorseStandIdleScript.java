/*
 * Brings the horse to a standstill, optionally with a set head pose, and then marks the actor
 * idle. When delay is set, a one-shot timer clears the idle flag and finishes the script after
 * that many milliseconds. With -1 the horse stays idle until the script is ended from outside.
 */
package yo.lib.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {

	private Timer myTimer;

	/**
	 * Milliseconds, passed straight to Timer; -1 means no timeout.
	 */
	public long delay = -1;
	/**
	 * 0 leaves the head alone, 4 lowers it, and any other non-zero value raises it.
	 */
	public int headDirection = 0;

	private Callback onSubScriptFinish = new Callback() {

		@Override
		public void onEvent(Script value) {
			startIdle();
		}
	};
	private EventListener tickIdle = new EventListener() {

		@Override
		public void onEvent(Event ev) {
			// Idle is cleared before finish so the actor is no longer idle when the next script
			// runs.
			getHorse().setIdle(false);
			finish();
		}
	};

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		SequenceScript s = new SequenceScript();
		Horse horse = getHorse();
		if (horse.firstLeg != 0) {
			s.add(new HorseStopScript(horse));
		} 
		if (headDirection != 0) {
			if (horse.headDown != (headDirection == 4)) {
				HorseHeadScript hhs = new HorseHeadScript(horse);
				hhs.direction = headDirection;
				s.add(hhs);
			}
		}
		if (s.getLength() != 0) {
			runSubScript(s, onSubScriptFinish);
		} else {
			startIdle();
		}
	}

	private void startIdle() {
		getHorse().setIdle(true);
		if (delay != -1) {
			myTimer = new Timer(delay, 1);
			myTimer.onTick.add(tickIdle);
			validateTimer();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		validateTimer();
	}

	private void validateTimer() {
		if (myTimer != null) {
			myTimer.setPlay(myIsPlay);
		}
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tickIdle);
			myTimer = null;
		}
	}

}
