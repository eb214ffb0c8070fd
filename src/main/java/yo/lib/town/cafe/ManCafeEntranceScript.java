/*
 * Moves a man between the street and a cafe chair, as a small state machine driven by doTick.
 * Walking in marks the chair busy and walks to the chair's x and z with a ManVerticalWalkScript
 * sub-script. It then pauses 500, snaps the man to the seat and starts ManCafeScript. Walking out
 * places the man at the chair, pauses, walks to the street's z1 and then frees the chair.
 */
package yo.lib.town.cafe;

import dragonBones.animation.Animation;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManScript;
import yo.lib.town.man.ManVerticalWalkScript;
import yo.lib.town.street.Street;

public class ManCafeEntranceScript extends ManScript {
	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int PAUSE = 2;
	
	private Script myWalkScript;
	private int myState = IDLE;
	private long myPauseTimer = -1;
	private CafeChairLocation myLocation;
	private int myDirection;
	
	private EventListener onWalkFinish = new EventListener() {
		public void onEvent (Event event) {
			// Detaches first, so each walk runs this handler once.
			myWalkScript.onFinishSignal.remove(onWalkFinish);
			// A cancelled walk is left to doFinish.
			if(myWalkScript.isCancelled()) return;
			
			if(myDirection == 3) {
				myState = PAUSE;
				myPauseTimer = 500;
				myMan.getBody().selectArmature("Profile");
				Animation animation = myMan.getBody().getCurrentArmature().getAnimation();
				myMan.getBody().stopAnimation();
				// Holds a still walk frame, facing the chair's direction, during the pause.
				animation.gotoAndStop("walk");
				myMan.setDirection(myLocation.direction);
				return;
			}

			// Reached only when walking out, where the chair is expected to be still busy from the
			// walk in.
			if(!myLocation.isBusy()) D.severe("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
			myLocation.setBusy(false);
			myMan.setBigThreat(false);
			finish();
		}
	};

	public ManCafeEntranceScript(Man man, CafeChairLocation location, int direction) {
		super(man);
		myLocation = location;
		myDirection = direction;
	}

	// direction 3 walks in to the chair, direction 4 walks back out to the street
	protected void doStart() {
		if(myDirection == 3) {
			if(myLocation.isBusy()) D.severe("ManCafeEntranceScript.doStart(), the chair is busy");
			myLocation.setBusy(true);
			myMan.setBigThreat(true);

			myMan.streetLocation = myLocation;
			myMan.setDirection(myDirection);
			
			ManVerticalWalkScript walkScript = new ManVerticalWalkScript(myMan);
			walkScript.checkTargetOnTick = true;
			walkScript.setTargetX(myLocation.x);
			walkScript.setTargetZ(myLocation.z);
			myState = WALK;
			myWalkScript = walkScript;
			myWalkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(walkScript);
		} else if (myDirection == 4) {
			myMan.setX(myLocation.x);
			myMan.setY(0);
			myMan.setZ(myLocation.z);
			myMan.getBody().selectArmature("Profile");
			myMan.getBody().getCurrentArmature().getAnimation().gotoAndStop("walk");
			myState = PAUSE;
			myPauseTimer = 500;
		} else {
			D.severe("Unexpected man direction");
		}
	}
	
	protected void doFinish() {
		// A cancelled walk in gives the chair back.
		if(myIsCancelled && myDirection == 3) {
			myLocation.setBusy(false);
			myMan.setBigThreat(false);
		}
		// A completed walk in hands the man over to ManCafeScript at the same chair.
		if(!myIsCancelled && myDirection == 3) myMan.runScript(new ManCafeScript(myMan, myLocation));
	}
	
	protected void doTick (float frameDelta) {
		// -1 means no pause is running; frameDelta counts down the 500 set when the pause starts.
		if(myPauseTimer == -1l) return;
		myPauseTimer -= frameDelta;
		if(myPauseTimer < 0) {
			myPauseTimer = -1;
			onPause();
		}
	}

	private void onPause() {
		if(myDirection == 3) {
			// Snaps the man to the seat's screen position after the walk in.
			myMan.setScreenX(myLocation.seatX);
			myMan.setScreenY(myLocation.seatY);
			finish();
		} else {
			myMan.setDirection(4);
			myState = WALK;
			myWalkScript = new ManVerticalWalkScript(myMan);
			ManVerticalWalkScript walkScript = (ManVerticalWalkScript)myWalkScript;
			walkScript.checkTargetOnTick = true;
			walkScript.setTargetX(myLocation.x);
			// The walk out ends at the street's z1, on the chair's x.
			walkScript.setTargetZ(((Street)myLocation.road).z1);
			walkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(walkScript);
		}
	}
}
