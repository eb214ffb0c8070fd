/*
 * Drives a MovieClipPlayer as a Script. Starting rewinds the track and hooks its clip-end
 * callback, and each clip end counts down a repeat budget until the script finishes. Cancel and
 * finish both stop the track and unhook the callback, and play or pause follows the script's
 * isPlay().
 */
package rs.lib.display;

import rs.lib.D;
import rs.lib.script.Script;

public class TrackScript extends Script {

	private MovieClipPlayer myTrack;
	private int myRepeatCount = 1;
	private int myPlaysLeft = 1;
	
	public TrackScript(MovieClipPlayer track) {
		super();
		myTrack = track;
	}
	
	@Override
	protected void doStart() {
		
		if (myTrack == null) {
			D.severe("TrackScript.doStart(), myTrack missing");
		}
		else {
			// A forward track starts from its first frame and a reversed one from its last, so
			// each run plays the whole clip.
			if (myTrack.isForward())
				myTrack.gotoStartFrame();
			else
				myTrack.gotoEndFrame();
			myTrack.onClipEnd = handleClipEnd;
			// The count is copied again on every start, so a restarted script plays its full count
			// again.
			myPlaysLeft = myRepeatCount;
			if (myRepeatCount == -1)
				myTrack.setInfinitePlay(true);
			myTrack.setPlay(isPlay());
		}
	}
	
	@Override
	protected void doCancel() {
		
		myTrack.setPlay(false);
		myTrack.onClipEnd = null;
	}
	
	@Override
	protected void doFinish() {
		
		myTrack.setPlay(false);
		myTrack.onClipEnd = null;
		
	}
	
	@Override
	protected void doPlay(boolean isPlay_) {
		if (myIsRunning)
			myTrack.setPlay(isPlay_);
	}

	/**
	 * Zero is logged and ignored, which keeps the previous count, and -1 means endless play. The
	 * countdown uses the copy taken at start, so a change during a run only affects the next run's
	 * countdown.
	 */
	public void setRepeatCount(int n) {
		if (n == 0)
			D.severe("TrackScript.repeatCount(), unexpected repeatCount, n="+n);
		else
			myRepeatCount = n;
	}
	
	public MovieClipPlayer getTrack() {
		return myTrack;
	}

	public MovieClipPlayer.Callback onClipEnd;
	
	private MovieClipPlayer.Callback handleClipEnd = new MovieClipPlayer.Callback() {

		@Override
		public void onEvent(MovieClipPlayer track) {

			// The public listener is told first, before the running check and before finish() may
			// be called.
			if (onClipEnd != null)
				onClipEnd.onEvent(track);
			
			if (! myIsRunning)
				return;
			
			// -1 means repeat forever
			if (myRepeatCount == -1) {
				myTrack.setPlay(isPlay());
				return;
			}
			
			// The count is copied on each start and the copy decremented, so a count of 3
			// finishes on the third clip end of every run.
			if (--myPlaysLeft == 0)
				finish();
		}
	};
}
