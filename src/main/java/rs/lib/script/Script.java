/*
 * Base lifecycle for scripts: start sets the running flags and calls doStart. finish clears
 * running, calls doFinish, then notifies onFinishCallback and then onFinishSignal. cancel marks
 * the script cancelled, cancels its sub-script, calls doCancel, and finishes if the script is
 * still running. Subclasses override the do* hooks, and tick and setPlay reach the current
 * sub-script before their own hook. A ticker set before start calls tick until finish.
 */
package rs.lib.script;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Ticker;

/**
 * Class that runs a script
 *
 */
public class Script {
	public static final String EVENT_FINISH = "finish";
	
	private static float ourCounter = 0;
	
	public static class ScriptEvent extends Event {
		public Script script; 
		
		public ScriptEvent(Script script, String type) {
			super(type);
			this.script = script;
		}
		
	}

	protected Script mySubScript;
	private Callback mySubScriptOnFinish;
	protected Ticker myTicker;
	public Callback onFinishCallback;
	
	private EventListener onTickerTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			tick(myTicker.lastDeltaMs);
		}
	};
	
	private Callback handleSubScriptOnFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			mySubScript = null;
			if(mySubScriptOnFinish != null) {
				Callback callback = mySubScriptOnFinish;
				mySubScriptOnFinish = null;
				// A cancelled sub-script still clears mySubScript but skips the caller's callback.
				// The callback is taken and cleared before it runs, so a callback that starts
				// another sub-script can set a new one without it being wiped.
				if(!script.isCancelled()) callback.onEvent(script);
			}
		}
	};
	
	public interface Callback {		
		void onEvent(Script script);
	}

	protected boolean myIsCancelled = false;
	protected boolean myIsRunning = false;
	protected boolean myStarted = false;
	protected boolean myIsPlay = true;
	
	private ScriptEvent myTempFinishEvent = new ScriptEvent(this,EVENT_FINISH);
	
	private float myUin = 0;
	
	public Signal onFinishSignal; 
	
	public Script() {
		myUin = ourCounter++;
		onFinishSignal = new Signal();
	}

	protected void doStart() {
		
	}
	
	protected void doCancel() {
		
	}

	protected void doFinish() {
		
	}
	
	public void start() {
		if(myIsRunning)  {
			// Restarting a running script first cancels it, so its finish listeners fire once with
			// the cancelled flag set before the flags are reset.
			D.severeStackTrace("Script is already running, cancelled.");
			cancel();
		}
		myStarted = true;
		myIsCancelled = false;
		myIsRunning = true;
		doStart();
		
		if(myTicker != null) myTicker.onTick.add(onTickerTick);
	}
	
	public void cancel() {
		if(myIsCancelled) {
			D.severe("Script.cancel(), already cancelled, this=" + this);
			return;
		}
		
		// Cancelling before start marks the script cancelled and notifies listeners without
		// calling doFinish, and myIsRunning stays false. A script that finished without being
		// cancelled matches neither branch, so nothing happens.
		if(!myStarted) {
			myIsCancelled = true;
			if(onFinishCallback != null) onFinishCallback.onEvent(this);
			onFinishSignal.dispatch(myTempFinishEvent);
		} else if(myIsRunning) {
			myIsCancelled = true;
			
			if(mySubScript != null) {
				if(mySubScript.isRunning()) mySubScript.cancel();
			}
			doCancel(); // this may trigger finish
			
			// doCancel can itself call finish, for example when children complete, so finish runs
			// here only if that did not happen, which avoids the not-running log.
			if(myIsRunning) finish();
		}
	}
	
	protected void finish() {
		// The ticker listener is removed before the running check, so even an unexpected call
		// stops the ticks.
		if(myTicker != null) myTicker.onTick.remove(onTickerTick);
		if(!myIsRunning) {
			D.severe("Script.finish(), unexpected call, the script is not running");
			return;
		}
		
		myIsRunning = false;
		doFinish();
		if(onFinishCallback != null) onFinishCallback.onEvent(this);
		onFinishSignal.dispatch(myTempFinishEvent);
	}
	
	public boolean isRunning() {
		return myIsRunning;
	}
	
	public boolean isCancelled() {
		return myIsCancelled;
	}
	
	public void tick(float deltaMs) {
		if(!myIsPlay) return;
		
		if(mySubScript != null) mySubScript.tick(deltaMs);

		doTick(deltaMs);
	}
	
	protected void doTick(float deltaMs) {
		
	}
	
	public void setTicker(Ticker ticker) {
		if(myIsRunning) {
			D.severe("Script is already running, skipped, script="+ this);
			return;
		}
		if(myTicker == ticker) return;
		myTicker = ticker;
	}
	
	public void setPlay(boolean value) {
		if(myIsPlay == value) return;
		
		myIsPlay = value;
		
		if(mySubScript != null) mySubScript.setPlay(myIsPlay);
		
		doPlay(value);
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	protected void doPlay(boolean value) {
		
	}
	
	protected void runSubScript(Script script) {
		runSubScript(script, null);
	}
	
	// runs a sub script, cancelling the one currently running
	protected void runSubScript(Script script, Callback onFinish) {
		if(script == null) {
			D.severe("Script.runSubScript(), script missing");
			return;
		}
		
		if(mySubScript != null) {
			mySubScript.cancel();
			mySubScript = null;
		}
		
		mySubScriptOnFinish = onFinish;
		mySubScript = script;
		mySubScript.onFinishCallback = handleSubScriptOnFinish;
		mySubScript.start();
		
		// start may finish the sub-script at once, and its callback then sets mySubScript to null,
		// hence the check.
		if(mySubScript != null) mySubScript.setPlay(isPlay());
	}

	public boolean isStarted() {
		return myStarted;
	}

	public boolean isComplete() {
		// True for a script that started and was not cancelled, even while it is still running.
		return isStarted() && !isCancelled();
	}
	
	public float getUin() {
		return myUin;
	}

}
