/*
 * Steps a MovieClip frame by frame from a Timer instead of the clip's own playback, between a
 * 1-based start and end frame, forward or backward, once or looping. The constructor stops the
 * clip and hooks tick to the timer, and setPlay starts or stops that timer. Each tick moves one
 * frame, stops the timer at the end of a non-looping run and calls onClipEnd when a run completes.
 * dispose unhooks the timer and disposes the clip, after which the player has no clip to drive.
 */
package rs.lib.display;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.MovieClip;
import rs.lib.util.Timer;

public class MovieClipPlayer {
	public Callback onClipEnd;
	private String myName;
	private Timer myTimer;
	private MovieClip myMc;
	private boolean myForward = true;
	private boolean myInfinitePlay = false;
	private boolean myRewind = false;
	private int myStartFrame = -1;
	private int myEndFrame = -1;

	public MovieClipPlayer(MovieClip mc)
	{
		if (mc == null){
			throw new RuntimeException("mc is null");
		}
		myMc = mc;
		myStartFrame = 1;
		myEndFrame = mc.getNumFrames();
		mc.stop();
        // A 33 ms delay gives about 30 ticks a second until setFps changes it.
        myTimer = new Timer(33L);
		myTimer.onTick.add(tick);
	}
	
	public void dispose(){
		myTimer.onTick.remove(tick);
		myTimer.stop();
		myMc.dispose();
		myMc = null;
	}
	
	private void handleClipEnd()
	{
		if (onClipEnd != null){
			onClipEnd.onEvent(this);
		}
	}

	public void setPlay(boolean value) {
		myTimer.setPlay(value);
	}

	public boolean isPlay() {
		return myTimer.isRunning();
	}

	public void gotoStartFrame() {
        // Frame numbers in this class are 1-based, while gotoAndStop is passed the number minus
        // one.
        myMc.gotoAndStop(myStartFrame -1);
	}

	public void gotoEndFrame() {
        myMc.gotoAndStop(myEndFrame -1);
	}

	public String getName() {
		return myName != null ? myName : myMc.name;
	}

	public void setName(String value) {
		myName = value;
	}

	public void setFps(int fps) {
		// For example, 24 fps gives a delay of 41 ms, and 0 fps gives Infinity, which the cast
		// turns into Long.MAX_VALUE.
		myTimer.setDelay((long) (1000.0f / fps));
	}

	public void setForward(boolean b) {
		if (myForward != b) {
			myForward = b;
		}
	}

	public boolean isForward() {
		return myForward;
	}

	public void setInfinitePlay(boolean b) {
		myInfinitePlay = b;
	}

	public void setRewind(boolean value) {
		myRewind = value;
	}

	public MovieClip getMc() {
		return myMc;
	}

	public void setStartFrame(int v) {
		// -1 selects the first frame, just as -1 in setEndFrame selects the last.
		if (v == -1) {
			v = 1;
		}
		myStartFrame = v;
        myMc.gotoAndStop(myStartFrame -1);
	}


	public void setEndFrame(int endFrameNum) {
        myEndFrame = (endFrameNum == -1) ? myMc.getNumFrames() : endFrameNum;
	}
	

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent (Event event){
			if (myMc.parent == null){
				D.severe("MovieClipPlayer.tick(), myMc instanceof not added to parent, name=" + myMc.name + ", uin=" + myTimer.uin );
			}
			

			// if forward
			int newFrame = myMc.getCurrentFrame() + 1;
			boolean complete = false;
			if (myForward) {
				boolean isEnd = newFrame == myEndFrame;
				if (!isEnd) {
					newFrame++;
					// check if its after very last frame
					if (newFrame == myEndFrame) {
						complete = true;
					}
				} else {
					if (myInfinitePlay) {
						newFrame = myStartFrame + 1;
						complete = true;
					} else {
						myTimer.stop();
						if (myRewind) {
							newFrame = myStartFrame;
						}
						complete = true;
					}
				}
			} else {
				// if backwards
				boolean isStartFrame = newFrame == myStartFrame;
				if (!isStartFrame) {
					newFrame--;
					// check if it reached the start frame
					if (newFrame == myStartFrame) {
						complete = true;
					}
				} else {
					if (myInfinitePlay) {
						newFrame = myEndFrame - 1;
						complete = true;
					} else {
						myTimer.stop();
						if (myRewind) {
							newFrame = myEndFrame;
						}
						complete = true;
					}
				}
			}


			// A frame past the end can arise when setEndFrame is lowered below the current frame,
			// so it is clamped to the end.
			if (newFrame > myEndFrame) {
				D.severe("frame > myEndFrame, fixed");
				newFrame = myEndFrame;
			}
			
			myMc.gotoAndStop(newFrame - 1);

			if (complete) {
				handleClipEnd();
			}
		}
    };

    public interface Callback {
        void onEvent(MovieClipPlayer player);
    }
}
