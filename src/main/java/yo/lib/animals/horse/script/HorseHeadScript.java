/*
 * Raises or lowers the head by playing the HEAD_DOWN track forward for direction 4 and backward
 * for any other direction. The script finishes at once when the head already has the wanted pose,
 * and a lifted leg is stopped first. Only a finish without cancel stores the new headDown value
 * and signals a horse control point.
 */
package yo.lib.animals.horse.script;

import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackScript;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;

import yo.lib.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {
	
	/**
	 * 4 lowers the head; any other value raises it.
	 */
	public int direction = 3;
	
	private TrackScript myTrackScript;
	
	private Callback onSubScriptFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			startTrack();
		}
	};
	
	private Callback onTrackScriptFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			// Ignored once this script is no longer running, so the track finishing cannot finish
			// it twice.
			if (myIsRunning) {
				finish();
			}
		}
	};

	public HorseHeadScript(Horse actor) {
		super(actor);
	}
	
	@Override
	protected void doStart() {
		Horse horse = getHorse();
		// Example: headDown true and direction 4 gives nothing to do, so the script finishes.
		if (horse.headDown == (direction == 4)) {
			finish();
			return;
		}
		SequenceScript s = new SequenceScript();
		if (horse.firstLeg != 0) {
			s.add(new HorseStopScript(horse));
		}
		if (s.getLength() != 0) {
			runSubScript(s, onSubScriptFinish);
		} else {
			startTrack();
		}
	}
	
	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		}
		MovieClipPlayer mcp = getHorse().getTrackStack().selectTrackByName(Horse.HEAD_DOWN);
		if (direction == 4) 
			mcp.setForward(true);
		else
			mcp.setForward(false);
		myTrackScript = new TrackScript(mcp);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myTrackScript != null)
			myTrackScript.setPlay(play);
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null)
			myTrackScript.cancel();
		// A cancelled move leaves headDown unchanged even if the clip played partway.
		if (!isCancelled()) {
			Horse horse = getHorse();
			horse.headDown = direction == 4;
			horse.controlPoint();
		}
	}

}
