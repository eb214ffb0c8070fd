/*
 * Moves a man along x on his bike each tick and spins the bike's crank until he reaches the target
 * x in his direction of travel. doStart readies the man and his body animation, doTick advances
 * him and tests the target, and doFinish makes him leave the scene unless the script was
 * cancelled.
 */
package yo.lib.town.bike;

import rs.lib.pixi.DisplayObject;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManScript;

/**
 * Rides the man on his bike along x, turning the crank, until the target x; then he leaves the
 * scene.
 */
public class BikeRideScript extends ManScript {
	private Bike myBike;
	private float myTargetX = Float.NaN;

	public BikeRideScript(Man man, Bike bike) {
		super(man);
		myBike = bike;
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

	@Override
	protected void doStart() {
		myMan.autoDisposeOnExit = true;
		myMan.updateXSpeed();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(isPlay());
	}

	@Override
	protected void doTick(float dt) {
		float x = myMan.getX() + myMan.xSpeed * dt;
		myMan.setX(x);
		DisplayObject crank = myBike.getMc().getChildByName("shatun");
		if (crank != null) crank.setRotation(crank.getRotation() + myBike.shatunRotationSpeed * dt);
		// NaN, the default, means no target, so the ride then ends only from outside; direction 2
		// stops at or past the target going up in x, any other direction at or below it.
		if (!Float.isNaN(myTargetX) && (myMan.getDirection() == 2 ? x >= myTargetX : x <= myTargetX)) {
			finish();
		}
	}

	@Override
	protected void doFinish() {
		if (!myIsCancelled) myMan.exited();
	}

	@Override
	protected void doPlay(boolean value) {
		if (!myMan.isDisposed()) myMan.getBody().setPlay(value);
	}
}
