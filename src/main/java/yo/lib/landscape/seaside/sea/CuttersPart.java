/*
 * Spawns and retires motorboats on the sea. On attach it places two boats mid-route, unless the
 * temperature is unknown or below zero. A timer then adds a boat from a random channel every 5 to
 * 30 seconds while playing and above zero degrees. Each boat that finishes its run is disposed
 * through onCutterFloatFinish. The special event "w" adds one boat at once.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;

public class CuttersPart extends LandscapePart {
	private static final boolean DEBUG_BAN_SPAWN = false;
	private Timer mySpawnTimer;
	private EventListener tickSpawn = new EventListener () {

		public void onEvent(Event event) {
			// Spawning needs the sea channels from the attached parent, so a timer firing while
			// detached is an error.
			if (!myIsAttached) throw new RuntimeException("not attached");
			CutterPart cp = addCutterPart();
			if (cp != null) cp.startMotion();
			updateNextSpawn();
		}};
	
	public CuttersPart() {
		mySpawnTimer = new Timer(1000, 1);
	}
	
	protected void doAttach() {
		saturate();
		updateNextSpawn();
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	protected void doDetach() {
		removeAll();
		mySpawnTimer.onTick.remove(tickSpawn);
		mySpawnTimer.stop();
	}
	
	protected void doPlay(boolean value) {
		mySpawnTimer.setPlay(value);
		updateNextSpawn();
	}
	
	private void updateNextSpawn() {
		// The timer is always stopped first, so no spawn is pending when paused or at or below
		// zero degrees.
		mySpawnTimer.stop();
		float temperature = stageModel.getWeather().temperature.getValue();
		if (!DEBUG_BAN_SPAWN && isPlay() && temperature > 0) {
			float delaySec = RandomUtil.range2(5, 30);
			long delayMs = (long)(1000 * delaySec);
			mySpawnTimer.setDelay(delayMs);
			mySpawnTimer.reset();
			if (isPlay()) mySpawnTimer.start();
		}
	}
	
	void onCutterFloatFinish(CutterPart cutterPart) {
		cutterPart.dispose();
	}

	private CutterPart addCutterPart() {
		return addCutterPart(-1);
	}
	
	private CutterPart addCutterPart(int channelIndex) {
		// -1 asks for a random channel. A part that produced no dob is removed, and null is
		// returned.
		if (channelIndex == -1) channelIndex = randomiseChannelIndex();
		CutterPart cp = new CutterPart(channelIndex);
		add(cp);
		if (cp.getDob() == null) {
			remove(cp);
			cp = null;
		}
		return cp;
	}
	
	private void saturate() {
		float temperature = stageModel.getWeather().temperature.getValue();
		if (DEBUG_BAN_SPAWN || Float.isNaN(temperature)) return;
		// Saturation allows exactly zero degrees, while scheduled spawns require temperature above
		// zero.
		if (temperature < 0) return;
		for(int i = 0; i < 2; i++) {
			CutterPart cp = addCutterPart(-1);
			// true places spawned boats at random points along their route instead of at an edge.
			if (cp != null) cp.startMotion(true);
		}
	}

	private int randomiseChannelIndex() {
		// the nearest channel (0) is picked most often
		float v = (float)Math.random();
		
		int index;
		// Channel 2 gets 20 percent of spawns, channel 1 gets 10 percent, and channel 0 gets the
		// remaining 70.
		if (v < 0.2) index = 2;
		else if (v < 0.3) index = 1;
		else index = 0;
		
		return index;
	}
	
	protected boolean doSpecialEvent(String eventName) {
		if (RsUtil.equal(eventName, "w")) {
			CutterPart cp = addCutterPart();
			if (cp != null) cp.startMotion();
			return true;
		}
		return false;
	}

	
	public Sea getSea() {
		return (Sea)myParent;
	}
	
}
