/*
 * Plays the horse's walk clip one leg step at a time. doStart picks the plain or head-down walk
 * track and sets its frame range from the leading leg. At each clip end the leading leg flips, the
 * range is reset and controlPoint runs; while running, onStep fires and the clip replays or the
 * script finishes. A step count of -1 repeats without end, and a positive count finishes after
 * that many clip ends.
 */
package yo.lib.animals.horse.script;

import rs.lib.D;
import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackStack;
import rs.lib.script.Script;

import yo.lib.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	public Script.Callback onStep;
	private MovieClipPlayer myTrack;
	
	public HorseStepScript(Horse actor) {
		super(actor);
	}

	private MovieClipPlayer.Callback handleClipEnd = new MovieClipPlayer.Callback() {
		@Override
		public void onEvent(MovieClipPlayer mcp) {
			Horse h = getHorse();
			// Alternates the leading leg between 1 and 2; any other value, such as 0, becomes 1.
			h.firstLeg = h.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(mcp);
			h.controlPoint();
			if (myIsRunning) {
				if (onStep != null) onStep.onEvent(HorseStepScript.this);
				// Checked again because the onStep listener may have finished this script, as
				// HorseWalkScript's target check does.
				if (myIsRunning) {
					boolean isInfinite  = myStepCount == -1;
					if (isInfinite) mcp.setPlay(true);
					else {
						myStepCount--;
						if (myStepCount == 0) finish();
						else mcp.setPlay(true);
					}
				}
			}
		}};
	
	private int myStepCount = -1;
	private int myFps = 25;

	@Override
	protected void doStart() {
		Horse h = getHorse();
		if (h.isDisposed()) throw new RuntimeException("disposed, horse.script=" + h.getScript());
		TrackStack ts = h.getTrackStack();

		// A zero count would be decremented to -1 at the first clip end and then be read as
		// infinite, so it finishes at once instead.
		if (myStepCount == 0) {
			D.severe("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
		}
		else {
			MovieClipPlayer track = ts.selectTrackByName(h.headDown ? "walk_head_down" : "walk");
			updateTrackForFirstLeg(track);
			// For example, 25 fps with a slowFactor of 2 gives 12 after the int cast.
			track.setFps((int)(myFps / D.slowFactor));
			track.onClipEnd = handleClipEnd;
			track.setPlay(isPlay());
			myTrack = track;
		}
	}
	
	private void updateTrackForFirstLeg(MovieClipPlayer track) {
		Horse h = getHorse();
		// Role 0 splits the clip in half. With length 33, leg 1 plays frames 2 to 16 and leg 2
		// plays from frame 17 with end frame -1; with 81 the split is 2 to 40 and 41 onward.
		int length = h.headDown ? 81 : 33;
		
		if (h.firstLeg == 1) {
			if (h.getRole() == 0) {
				track.setStartFrame(2);
				track.setEndFrame((int)Math.floor((float)length / 2));
			}
			else if (h.getRole() == 1) {
				if (h.headDown) {
					track.setStartFrame(1);
					track.setEndFrame(52);					
				}
				else {
					track.setStartFrame(2);
					track.setEndFrame(23);
				}
			}
		}
		else {
			if (h.getRole() == 0) {
				track.setStartFrame((int)(Math.floor((float)length / 2) + 1));
				track.setEndFrame(-1);
			}
			else if (h.getRole() == 1) {
				if (h.headDown) {
					track.setStartFrame(52);
					track.setEndFrame(-1);					
				}
				else {
					track.setStartFrame(24);
					track.setEndFrame(-1);					
				}
			}
		}		
	}
	
	protected void doPlay(boolean isPlay) {
		if (myIsRunning) myTrack.setPlay(isPlay);
	}
	
	protected void doCancel() {
		myTrack.setPlay(false);
	}
	
	public void setStepCount(int stepCount) {
		myStepCount = stepCount;
	}

	public void setFps(int fps) {
		myFps = fps;
	}

	public MovieClipPlayer getTrack() {
		return myTrack;
	}
}
