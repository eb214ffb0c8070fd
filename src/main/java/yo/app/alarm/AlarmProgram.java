/*
 * start() builds a fresh alarm-stream pool and timer queue on every run, sets the queue playing
 * and only then calls the subclass's doStart, so subclasses can use both right away. stop() calls
 * doStop before disposing them. The running flag turns repeated start or stop calls into no-ops,
 * so a pool is never created twice or disposed twice.
 */
package yo.app.alarm;

import android.media.AudioManager;

import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueue;

/**
 * A sound sequence that rings an alarm: subclasses queue their sounds on myTimerQueue and play
 * them through myPool, which plays on the alarm stream. Runs on the thread that calls start().
 */
public abstract class AlarmProgram {
	/** When true the program starts quiet and grows louder. */
	public boolean ringFadeIn = true;

	protected RsSoundManager myManager;
	protected RsSoundPool myPool;
	protected TimerQueue myTimerQueue;
	private boolean myIsRunning = false;

	public AlarmProgram(RsSoundManager manager) {
		myManager = manager;
	}

	public void start() {
		// Without this guard a second start would replace the pool and queue and leave the first
		// pair undisposed.
		if (myIsRunning) return;
		myIsRunning = true;
		myPool = new RsSoundPool(myManager, AudioManager.STREAM_ALARM);
		myTimerQueue = new TimerQueue();
		myTimerQueue.setPlay(true);
		doStart();
	}

	/**
	 * Ends the program and releases its sounds.
	 */
	public void stop() {
		if (!myIsRunning) return;
		myIsRunning = false;
		// doStop runs first so the subclass can still reach its queue and pool while it winds
		// down.
		doStop();
		myTimerQueue.dispose();
		myPool.dispose();
	}

	/**
	 * The app's sound volume: the alarm stream pool does not apply it itself.
	 */
	protected float getEnvironmentVolumeFactor() {
		return myManager.getVolume();
	}

	protected abstract void doStart();

	protected abstract void doStop();
}
