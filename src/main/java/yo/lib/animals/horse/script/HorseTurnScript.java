/*
 * Turns the horse around. It first runs a SequenceScript that holds either a HorseHeadScript with
 * direction 3, when the head is down, or a HorseStopScript, when the horse is stepping. After that
 * it plays the "turn" track. When that track ends, it rewinds the head_down track, flips the
 * direction between 1 and 2, and finishes. If the sequence is empty, the turn track starts
 * straight away.
 */
package yo.lib.animals.horse.script;

import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackScript;
import rs.lib.display.TrackStack;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;

import yo.lib.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
	private TrackScript myTrackScript;
	
	public HorseTurnScript(Horse actor) {
		super(actor);
	}

	private Callback onSubScriptFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			startTrack();			
		}};
	
	private Callback onTrackScriptFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			if (myIsRunning) {
				Horse h = getHorse();
				h.getTrackStack().selectTrackByName("head_down").gotoStartFrame();
				// Any direction other than 1 becomes 1.
				h.setDirection(h.getDirection() == 1 ? 2 : 1);
				finish();
			}
		}
	};
		
	@Override
	protected void doStart() {
		SequenceScript script = new SequenceScript();
		Horse h = getHorse();
		if (h.headDown) {
			HorseHeadScript script1 = new HorseHeadScript(getHorse());
			script1.direction = 3;
			script.add(script1);
		}
		else if (h.firstLeg != 0) script.add(new HorseStopScript(h));
		
		// An empty sequence means no preparation is needed, so the sub-script step is skipped.
		if (script.getLength() != 0) runSubScript(script, onSubScriptFinish);
		else startTrack();
	}
	
	private void startTrack() {
		Horse h = getHorse();
		if (h.isDisposed()) throw new RuntimeException("disposed, horse.script=" + h.getScript());
		TrackStack ts = h.getTrackStack();
		MovieClipPlayer t = ts.getTrackByName("turn");
		ts.selectTrack(t);
		
		myTrackScript = new TrackScript(t);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();		
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// Runs on every finish, cancelled or not.
		getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean isPlay) {
		if (myTrackScript != null) myTrackScript.setPlay(isPlay);
	}
}
