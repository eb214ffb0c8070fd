package yo.lib.town.street;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

/**
 * Controls creature or man spawn count using DelayScript.
 * The DelayScript finish makes onSpawn dispatch.
 * The rate at which creatures(units) are spawned is controlled by two parameters:
 * unit count - current total count of creatures on the level
 * expected unit count - should stay stable
 */
public class UnitSpawnController {
	// delay script dispatches "spawn" signal
	private DelayScript myDelayScript;
	private EventListener onDelay = new EventListener() {
		@Override
		public void onEvent (Event event) {
			Script.ScriptEvent e = (Script.ScriptEvent)event;
			DelayScript script = (DelayScript)e.script;
			// A cancelled delay still finishes, so its spawn is dropped here.
			if (script.isCancelled()) return;
			// tell the owning controller (such as cat controller) to spawn a unit
			onSpawn.dispatch(null);
		}
	};
	public Signal onSpawn = new Signal();
	// if -1, delay is calculated with formula
	public long fixedDelay = -1;
	private int myExpectedUnitCount = 0;
	private int myUnitCount = 0;
	// average unit life, used to compute the spawn delay
	private float myAverageUnitLife = 1000;
	private boolean myIsInvalid = false;
	private Ticker myTicker;
	
	public UnitSpawnController (Ticker ticker) {
		myTicker = ticker;
	}
	
	public void dispose () {
		if (myDelayScript != null) {
			if (myDelayScript.isRunning()) {
				myDelayScript.cancel();
			}
			myDelayScript = null;
		}
	}
	
	public void setUnitCount (int count) {
		if (myUnitCount != count) {
			myUnitCount = count;
			myIsInvalid = true;
			validate();
		}
	}
	
	public void setExpectedUnitCount (int expectedCount) {
		if (myExpectedUnitCount != expectedCount) {
			myExpectedUnitCount = expectedCount;
			myIsInvalid = true;
			validate();
		}
	}
	
	public void setAverageUnitLife (float life) {
		if (myAverageUnitLife != life) {
			myAverageUnitLife = life;
			// Unlike the count setters, this does not reschedule; the new life takes effect at the
			// next validate.
			myIsInvalid = true;
		}
	}
	
	public void cancel () {
		if (myDelayScript != null && myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
	}
	
	public void schedule () {
		validate();
	}
	
	private void validate () {
		// Keeps a running delay untouched unless a count or life change has invalidated it.
		if (!myIsInvalid && myDelayScript != null && myDelayScript.isRunning()) return;
		if (myDelayScript == null) {
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(myTicker);
			myDelayScript.onFinishSignal.add(onDelay);
		}
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		// Spawning stops once the unit count reaches the expected count; a stopped script
		// dispatches nothing.
		boolean play = myUnitCount < myExpectedUnitCount;
		myDelayScript.setPlay(play);
		if (play) {
			// formula for delay: average life / expected count, randomised by +-variance
			float center = myAverageUnitLife / myExpectedUnitCount;
			float variance = 0.5f;
			long delay = (long)RandomUtil.range2(center * (1 - variance), center * (1 + variance));
			// A fixed delay overrides the formula but still only applies while units are missing.
			if (fixedDelay != -1) delay = fixedDelay;
			myDelayScript.setDelay(delay);
			myDelayScript.start();
		}
	}
}
