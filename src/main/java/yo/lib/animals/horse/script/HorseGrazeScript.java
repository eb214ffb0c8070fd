/*
 * Plays an endless graze loop, first lowering the head and starting a step when the horse is not
 * already in that state. When setLifeDelaySec was called, a one-shot timer only marks the life as
 * over. The script then finishes at the next clip end, so a loop is never cut off midway. With no
 * delay it loops until it is finished or cancelled from outside. Pause and resume are passed on to
 * both the track and the timer.
 */
package yo.lib.animals.horse.script;

import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {

	private TrackScript myTrackScript;
	private Timer myTimer;
	
	private Callback onSubScriptFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			startTrack();
		}
	};
	
	private MovieClipPlayer.Callback handleClipEnd = new MovieClipPlayer.Callback() {
		
		@Override
		public void onEvent(MovieClipPlayer mcp) {
			// Finishing is deferred to a clip boundary; every other loop end is reported as a
			// horse control point.
			if (myIsLifeOver) {
				finish();
			} else {
				getHorse().controlPoint();
			}
		}
	};

	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event ev) {
			myIsLifeOver = true;
		}
	};

	/**
	 * -1 means no time limit and no timer is created.
	 */
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;

	public HorseGrazeScript(Horse actor) {
		super(actor);
	}
	
	@Override
	protected void doStart() {
		SequenceScript script = new SequenceScript();
		// Head up needs a head-down move and then a start step; head down but standing (firstLeg
		// 0) needs only the start step.
		if (!getHorse().headDown) {
			HorseHeadScript hhs = new HorseHeadScript(getHorse());
			hhs.direction = 4;
			script.add(hhs);
			script.add(new HorseStartScript(getHorse()));
		}
		else if (getHorse().firstLeg == 0) {
			script.add(new HorseStartScript(getHorse()));
		}
		if (script.getLength() != 0) {
			runSubScript(script, onSubScriptFinish);
		} else {
			startTrack();
		}
	}
	
	private void startTrack() {
		// firstLeg 1 selects the left graze; any other value selects the right.
		String name = getHorse().firstLeg == 1 ? Horse.GRAZE_LEFT : Horse.GRAZE_RIGHT;
		MovieClipPlayer mcp = getHorse().getTrackStack().selectTrackByName(name);
		myTrackScript = new TrackScript(mcp);
		myTrackScript.setRepeatCount(-1);
		myTrackScript.onClipEnd = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		if (myLifeDelaySec != -1) {
			// The delay in seconds becomes milliseconds with a single tick, e.g. 3 s becomes 3000
			// ms.
			myTimer = new Timer(myLifeDelaySec * 1000, 1);
			myTimer.onTick.add(tick);
			validateTimer();
		}
	}
	
	@Override
	protected void doPlay(boolean play) {
		// Before startTrack there is neither track nor timer, so pausing does nothing here.
		if (myTrackScript != null) {
			myTrackScript.setPlay(play);
			validateTimer();
		}
	}
	
	private void validateTimer() {
		// there is no timer when no life delay was set
		if (myTimer != null) {
			myTimer.setPlay(myIsPlay);
		}
	}
	
	public void setLifeDelaySec(long delay) {
		myLifeDelaySec = delay;
	}
	
	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			// handleClipEnd is detached before cancelling so it cannot call finish or controlPoint
			// afterwards.
			myTrackScript.onClipEnd = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}

}
