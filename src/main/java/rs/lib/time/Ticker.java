/*
 * Drives onTick from a timer that fires about 30 times a second, scaled by D.slowFactor, while
 * playing. Each tick records the time since the previous one in lastDeltaMs. setPlay attaches or
 * removes the tick listener and adds the time spent paused to myPlayTimeCompensation, so
 * getPlayTime leaves paused spans out. The timer queue is created on first request and follows the
 * same play state.
 */
package rs.lib.time;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class Ticker {
	public Signal onTick;
	
	private Timer myTimer;
	private boolean myIsPlay = false;
	private long myLastMs = -1;
	private long myPlayTimeCompensation = 0;
	private TimerQueue myTimerQueue;
	public long lastDeltaMs;
	
	public Ticker ()
	{
		onTick = new Signal();
		
		// Example: with slowFactor 1 the period is 1000 / 30, truncated to 33 ms.
		myTimer = new Timer((long)(1000f / 30 / D.slowFactor));
	}
	
	public void dispose ()
	{
		if (myTimer != null)
		{
			myTimer.stop();
			myTimer = null;
		}
		
		if (myTimerQueue != null)
		{
			myTimerQueue.dispose();
			myTimerQueue = null;
		}
	}
	
	public void setPlay (boolean isPlay)
	{
		if (myIsPlay == isPlay) return;
		
		myIsPlay = isPlay;
		
		long nowMs = System.currentTimeMillis();
		myTimer.setPlay(isPlay);
		
		if (isPlay)
		{
			if (!Float.isNaN(myLastMs)) myPlayTimeCompensation += nowMs - myLastMs;

			myTimer.onTick.add(tick);
		}
		else
		{
			myTimer.onTick.remove(tick);
		}
		// Marks when play changed; while paused, getPlayTime uses this as the frozen clock.
		myLastMs = nowMs;
		
		if (myTimerQueue != null)
		{
			myTimerQueue.setPlay(isPlay);
		}
	}
	
	public Timer currentTimeMillis()
	{
		return myTimer;
	}
	
	public TimerQueue getQueue ()
	{
		if (myTimerQueue == null)
		{
			myTimerQueue = new TimerQueue();
			// A queue created later starts in the current play state.
			myTimerQueue.setPlay(myIsPlay);
		}
		return myTimerQueue;
	}
	
	public float getPlayTime()
	{
		// While paused, no ticks update myLastMs, so play time stays at the moment of pausing.
		long now = myIsPlay ? System.currentTimeMillis() : myLastMs;
		
		long playTimeMs = now - myPlayTimeCompensation;
		
		return playTimeMs;
	}
	
	private EventListener tick = new EventListener()
	{
		public void onEvent(Event event) 
		{
			lastDeltaMs = 0;
			long len = System.currentTimeMillis();
			if (myLastMs != -1) lastDeltaMs = len - myLastMs;
			
			myLastMs = len;
			onTick.dispatch(null);
		}	
	};

	public long getLastMs() {
		return myLastMs;
	}

}
