/*
 * Spawns motor vessels one at a time on a random timer while playing, each in channel 3 of the
 * parent Sea, and disposes each vessel when its run ends. It also owns the sound pool the vessels
 * use for their horns, which exists only when a sound manager is present.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;

public class MotorVesselsPart extends LandscapePart {
	private RsSoundPool mySoundPool; 
	private EventListener tickSpawn = new EventListener() {

		@Override
		public void onEvent(Event event) {
			MotorVesselPart part = addVesselPart();
			if(part != null) {
				part.startMotion();
			}
			
			// Rescheduled after every spawn, so the single-shot timer forms a chain of random
			// delays.
			updateNextSpawn();
		}
		
	};
	private Timer mySpawnTimer;

	public MotorVesselsPart() {
		mySpawnTimer = new Timer(1000, 1);
	}
	
	@Override
	protected void doInit() {
		if(getSoundManager() != null) {
			mySoundPool = new RsSoundPool(getSoundManager());
		}
	}
	
	@Override
	protected void doDispose() {
		if(mySoundPool != null) {
			mySoundPool.dispose();
		}
	}
	
	@Override
	protected void doAttach() {
		updateNextSpawn();
		// The timer is stopped on detach so no spawn fires while detached.
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	@Override
	protected void doDetach() {
		removeAll();
		mySpawnTimer.onTick.remove(tickSpawn);
		mySpawnTimer.stop();
	}
	
	@Override
	protected void doPlay(boolean value) {
		updateNextSpawn();
		
		if(mySoundPool != null) {
			mySoundPool.setPlay(value);
		}
	}
	
	@Override
	protected boolean doSpecialEvent(String kind) {
		if(RsUtil.equal(kind, "e")) {
			MotorVesselPart part = addVesselPart();
			if(part != null) part.startMotion();
			return true;
		}
		
		return false;
	}
	
	private void updateNextSpawn() {
        boolean isPlay = isPlay();
		mySpawnTimer.stop();
		if(isPlay) {
            // With no vessel present the next spawn comes 0–600 s from now; with one or more it
            // comes 60–600 s from now.
            float countFactor = myChildren.size() > 0 ? 60f : 0;
			float delayS = RandomUtil.range2(countFactor, 10 * 60);
			long delayMs = (long)(delayS * 1000);
			mySpawnTimer.setDelay(delayMs);
			mySpawnTimer.reset();
			mySpawnTimer.start();
		}
	}
	
	void onVesselFloatFinish(MotorVesselPart part) {
		part.dispose();
	}
	
	private MotorVesselPart addVesselPart() {
		MotorVesselPart part = new MotorVesselPart(3);
		add(part);
		if(part.getDob() == null) {
			// dob was not created, so don't keep an empty part
			remove(part);
			part = null;
		}
		
		// Callers get null when no dob was made, and must then skip startMotion.
		return part;
	}
	

	public Sea getSea() {
		return (Sea)myParent;
	}
	
	public RsSoundPool getSoundPool() {
		return mySoundPool;
	}

}
