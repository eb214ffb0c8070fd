package yo.lib.town.man;

import dragonBones.Armature;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Script to brisk walk along avenue
 */
public class ManVerticalWalkScript extends ManScript {

	/**
	 * Should script continuously monitor
	 * if target is crossed or reached.
	 * This is more expensive method than
	 * just checking on animation loop complete.
	 */
	public boolean checkTargetOnTick = false;
	
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN; 
	private float myTargetX = Float.NaN;
	private Armature myArmature;
	
	public ManVerticalWalkScript (Man man) {
		super(man);
	}

	@Override
	protected void doStart () {
		// Direction 3 shows the back armature; any other direction shows the front.
		String armatureName = myMan.getDirection() == 3 ? "Back" : "Front";
		
		// if previous exists, it doesn't anymore
		myMan.setPreviousMan(null); 
		
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(armatureName);
		
		myStartX = myMan.getX();
		if(Float.isNaN(myTargetX))
			myTargetX = myStartX;
		myStartZ = myMan.getZ();
		myMan.getBody().startAnimation();
		
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}

	@Override
	protected void doFinish () {
		myArmature.removeEventListener("loopComplete", onLoopComplete);
	}
	
	@Override
	protected void doTick (float dt) {
		float z = myMan.getZ();
		float newZ = z + myMan.zSpeed * dt;
		myMan.setZ(newZ);
		// z is read back after setting, so any clamping done by setZ is respected.
		newZ = myMan.getZ();
		// x is interpolated along the z progress; for start z 10, target z 20 and current z 15, t
		// is 0.5 and x lies midway. Equal start and target z make t NaN.
		float t = (newZ - myStartZ) / (myTargetZ - myStartZ);
		myMan.setX(myStartX + t * (myTargetX - myStartX));
		
		if(checkTargetOnTick)
			checkTargetZ();
	}
	
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent (Event event) {
			myMan.controlPoint();
			// controlPoint may stop this script, so running is checked before and after each step.
			if(!myIsRunning) return;
			onStep();
			if(!myIsRunning) return;
		}
	};

	private void onStep () {
		if(!checkTargetOnTick)
			checkTargetZ();
	}
	
	/**
	 * Checks if reached or target crossed the target.
	 * If so, set man at target and finish()
	 */
	private void checkTargetZ () {
		// Without setTargetZ the walk never finishes by itself.
		if(Float.isNaN(myTargetZ)) {
			D.severe("myTargetZ is Float.NaN");						
		}
		else if(myMan.getDirection() == 4) {
			// crossing situation when z decreases
			if(myMan.getZ() < myTargetZ) {
				// An overshoot is snapped back onto the target so the man ends exactly there.
				myMan.setZ(myTargetZ);
				finish();
			}
		}
		else {
			// crossing situation when z increases
			if(myMan.getZ() > myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}				
		}		
	}
	
	@Override
	protected void doPlay (boolean pl) {
		myMan.getBody().setPlay(pl);
	}

	public void setTargetZ (float targetZ) {
		myTargetZ = targetZ;
	}

	public void setTargetX (float targetX) {
		myTargetX = targetX;			
	}
	
}
