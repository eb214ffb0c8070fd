/*
 * Base for controllers that spawn street actors at random intervals. start() builds a delay script
 * on the stage ticker. Each finish spawns one actor at an entrance and schedules the next, which
 * forms a repeating chain. Subclasses set myDelayRange and override saturate, spawn and
 * isSpawnTime. A stage change that moves the moment turns the chain on or off to match
 * isSpawnTime.
 */
package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModelDelta;

public class AbstractStreetSpawnController {

	protected StreetLife myHost;

	protected DelayScript myDelayScript;

	protected Range myDelayRange;
	
	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
		// Stays null here, but scheduleSpawn reads it, so subclasses assign it in their
		// constructors.
		myDelayRange = null;
	}

	public void dispose() {
		if(myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(myDelayCallback);
			if(myDelayScript.isRunning()) {
				myDelayScript.cancel();
				myDelayScript = null;
			}
			myHost.getLandscape().getStageModel().onChange.remove(myOnStageModelChange);
		}
		
	}

	public void start() {
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(myDelayCallback);
		myDelayScript.setPlay(true);
		myHost.getLandscape().getStageModel().onChange.add(myOnStageModelChange);
		// saturate first fills the street with actors that are already present, and then the timed
		// chain begins.
		if(isSpawnTime()) {
			saturate();
			scheduleSpawn();
		}
	}

	protected void saturate() {
		
	}
	
	public void spawn(boolean onEntrance) {
		
	}

	protected boolean isSpawnTime() {
		return true;
	}
	
	protected void scheduleSpawn() {
		// Cancelling first lets this restart the wait with a fresh random delay.
		if(myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}

		long delay = RandomUtil.rangeLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}

	private EventListener myOnStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent)e;
			YoStageModelDelta delta = (YoStageModelDelta)de.delta;
			if(delta.momentModelDelta == null || !delta.momentModelDelta.moment) return;
			boolean isSpawnTime = isSpawnTime();
			// Acts only when spawn time and the running state disagree, so a chain that is already
			// running is not restarted.
			if(isSpawnTime == myDelayScript.isRunning()) return;
			
			if(isSpawnTime) {
				scheduleSpawn();
			} else {
				myDelayScript.cancel();
			}
		}
	};

	private final EventListener myDelayCallback = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A cancelled delay neither spawns nor reschedules.
			if(myDelayScript.isCancelled()) return;
			spawn(true);
			scheduleSpawn();
		}
	};

}
