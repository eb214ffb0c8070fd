/*
 * Runs a balcony visit in three steps chained through sub-scripts: a profile walk to endX, a
 * random delay, then a walk back to startX, after which the script finishes. Each step's finish
 * listener moves myState on and starts the next step. A cancelled sub-script ends the chain
 * without a state change. If the script finishes without being cancelled, the man is told he has
 * exited.
 */
package yo.lib.town.man;

import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;

import yo.lib.town.creature.ProfileWalkScript;

public class ManBalconyScript extends ManScript {
	private static final int ENTERING = 1;
	private static final int WATCHING = 2;
	private static final int EXITING = 3;
	/**
	 * startX and endX must be set before start; both default to 0.
	 */
	public int startX = 0;
	public int endX = 0;
	private int myState = ENTERING;
	private EventListener onWalkFinish = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event event) {
			Script script = ((Script.ScriptEvent)event).script;
			script.onFinishSignal.remove(onWalkFinish);
			// Removing the listener first means a reused walk script cannot call back again.
			if(script.isCancelled()) return;
			if(myState == ENTERING) {
				myState = WATCHING;
				// The delay is 1 to 11 seconds, or with a 1% chance 10 to 110 seconds.
				long delayMs = (long)(1000 + Math.random() * 10d * 1000);
				if(Math.random() < 0.01d) {
					delayMs = (long)(10*1000 + Math.random() * 100d*1000);
				}
				myWaitScript = new DelayScript(delayMs);
				myWaitScript.onFinishSignal.add(onWaitFinish);
				runSubScript(myWaitScript);
			} else if(myState == EXITING) {
				finish();
			}
		}
	};
	private EventListener onWaitFinish = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event event) {
			if(((Script.ScriptEvent)event).script.isCancelled()) return;
			// EXITING is set before the return walk, so its finish ends the script.
			myState = EXITING;
			myWaitScript.onFinishSignal.remove(onWaitFinish);
			myWaitScript = null;
			ProfileWalkScript script = new ProfileWalkScript(myMan);
			script.setTargetX(startX);
			script.checkTargetOnTick = true;
			script.onFinishSignal.add(onWalkFinish);
			runSubScript(script);
		}
	};
	private DelayScript myWaitScript;
	
	public ManBalconyScript(Man man) {
		super(man);
	}
	
	@Override
	protected void doStart() {
		// The whole visit uses the "Profile" armature and direction 1.
		myMan.getBody().selectArmature(ManBody.ARMATURE_NAMES[0]);
		myMan.setDirection(1);
		myState = ENTERING;
		ProfileWalkScript script = new ProfileWalkScript(myMan);
		script.setTargetX(endX);
		script.checkTargetOnTick = true;
		script.onFinishSignal.add(onWalkFinish);
		runSubScript(script);
	}
	
	@Override
	protected void doFinish() {
		if(!myIsCancelled) {
			myMan.exited();
		}
	}
}
