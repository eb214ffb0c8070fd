/*
 * Walks a creature sideways on its profile armature. doTick moves x by xSpeed and eases the speed
 * toward targetSpeed. Each walk-animation loop calls controlPoint and, unless the check runs per
 * tick, tests the target x. Reaching or passing the target snaps x onto it and finishes the
 * script, and doFinish removes the loop listener that doStart added.
 */
package yo.lib.town.creature;

import dragonBones.Armature;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ProfileWalkScript extends CreatureScript {
	
	private Armature myArmature;
	
	private EventListener onLoopComplete = new EventListener() {
		public void onEvent (Event event) {
			ProfileWalkScript.this.myCreature.controlPoint();
			if (!myIsRunning) return;
			ProfileWalkScript.this.onStep();
		}
	};
	public boolean checkTargetOnTick = false;
	private float myTargetX = Float.NaN;
	
	public ProfileWalkScript (Creature actor) {
		super(actor);
	}
	
	/**
	 * Direction becomes 2 when the target lies at a greater x and 1 otherwise. xSpeed is then
	 * recomputed so its sign follows the new direction.
	 */
	protected void doStart () {
		myCreature.getBody().setAnimationName(ArmatureBody.WALK_ANIMATION);
		myArmature = myCreature.getBody().selectArmature("Profile");
		if (!Float.isNaN(myTargetX)) {
			myCreature.setDirection(myTargetX > myCreature.getX() ? 2 : 1);
		}
		myCreature.updateXSpeed();
		myCreature.getBody().startAnimation();
		myCreature.getBody().setPlay(isPlay());
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}
	
	/**
	 * A cancelled walk leaves the body's play state untouched.
	 */
	protected void doFinish () {
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		if (!isCancelled()) {
			myCreature.getBody().setPlay(false);
		}
	}
	
	private void onStep () {
		if (!checkTargetOnTick) {
			checkTargetX();			
		}
	}
	
	/**
	 * With direction 1 the walk ends once x drops below the target; with any other direction it
	 * ends once x rises above it.
	 */
	private void checkTargetX () {
		if (Float.isNaN(myTargetX)) return;
		int d = myCreature.getDirection();
		if (d == 1) {
			if (myCreature.getX() < myTargetX) {
				myCreature.setX(myTargetX);
				finish();
			}
		} else {
			if (myCreature.getX() > myTargetX) {
				myCreature.setX(myTargetX);
				finish();
			}
		}
	}
	
	/**
	 * Example: speed 1, target 2, acceleration 0.5 and delta 1 give a step of 0.5 and a new speed
	 * of 1.5; since (2-1.5)*0.5 > 0, the speed becomes 1.5. On the next tick the candidate is 2.0,
	 * the product is 0, so the speed snaps to 2 and targetSpeed is cleared to NaN.
	 */
	protected void doTick (float delta) {
		myCreature.setX(myCreature.getX() + myCreature.xSpeed * delta);
		if (!Float.isNaN(myCreature.targetSpeed)) {
			float accel = myCreature.getSpeed() < myCreature.targetSpeed ? myCreature.acceleration : -myCreature.acceleration;
			accel *= delta;
			float newSpeed = myCreature.getSpeed() + accel;
			if ((myCreature.targetSpeed - newSpeed) * accel > 0) {
				myCreature.setSpeed(myCreature.getSpeed() + accel);
			} else {
				myCreature.setSpeed(myCreature.targetSpeed);
				myCreature.targetSpeed = Float.NaN;
			}
			myCreature.updateXSpeed();			
		}
		if (checkTargetOnTick) {
			checkTargetX();
		}
	}
	
	protected void doPlay (boolean value) {
		if (!myCreature.isDisposed()) {
			myCreature.getBody().setPlay(value);
		}
	}
	
	public void setTargetX (float value) {
		myTargetX = value;
	}

}
