/*
 * Models a street motorbike that can carry a driver and a passenger as child display objects.
 * Subclasses must set the sit points before either select method is called. Movement is updated
 * per tick only while the state is 1, and each tap picks the next of three preferred speeds.
 */
package yo.lib.town.motorbike;

import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarColor;
import yo.lib.town.man.Man;
import yo.lib.town.street.StreetLife;

public class Motorbike extends Vehicle  {
	
	protected static final float DEFAULT_IDENTITY_SCALE = 0.35f;
	protected Point myDriverSitPoint;
	protected Point myPassengerSitPoint;
	
	private Man myDriver;
	private Man myPassenger;
	
	private int myTapCount = 0;

	public Motorbike(StreetLife streetLife, String name) {
		super(streetLife, name);

	}
	
	@Override
	public void doDispose() {
		// Riders are disposed and cleared before the base disposal runs.
		if(myDriver != null) {
			myDriver.dispose();
			myDriver = null;
		}
		
		if(myPassenger != null) {
			myPassenger.dispose();
			myPassenger = null;
		}
		
		super.doDispose();
	}
	
	@Override
	public void randomise() {
		super.randomise();
		
		// A colour that is already chosen (not -1) is kept; only an unset colour is drawn from
		// CarColor.BUG.
		if(myColor == -1) myColor = RandomUtil.intArrayValue(CarColor.BUG);
	}
	
	@Override
	public void tick(float step) {
		super.tick(step);
		
		switch(myState) {
			case 1:
				tickSpeed(step, myPreferredSpeed, myPreferredAcceleration);
				tickMotion(step);
				break;
		}
	}
	
	public void selectDriver(Man man) {
		// Selecting the current driver again does nothing. A different man replaces the previous
		// driver and disposes it, so man must be non-null.
		if(myDriver != man) {
			if(myDriver != null) {
				myDriver.dispose();
			}
			myDriver = man;
			myDriver.setX(myDriverSitPoint.x);
			myDriver.setY(myDriverSitPoint.y);
			addChild(myDriver);
		}
	}
	
	public void selectPassenger(Man man) {
		if(myPassenger != man) {
			if(myPassenger != null) {
				myPassenger.dispose();
			}
			myPassenger = man;
			myPassenger.setX(myPassengerSitPoint.x);
			myPassenger.setY(myPassengerSitPoint.y);
			addChild(myPassenger);
		}		
	}

	@Override
	protected void onTap(RsMotionEvent event) {
		super.onTap(event);
		float slowDownSpeed = xSpeed/2;
		float highSpeed = xSpeed*4;
		// The three assignments cycle the speed by tap count, and the last matching one wins. With
		// xSpeed 0.1, taps give 0.05, 0.05 and 0.4, then repeat.
		myPreferredSpeed = (myTapCount % 3 == 0) ? slowDownSpeed : xSpeed;
		myPreferredSpeed = (myTapCount % 3 == 1) ? slowDownSpeed : myPreferredSpeed;
		myPreferredSpeed = (myTapCount % 3 == 2) ? highSpeed : myPreferredSpeed;
		
		myTapCount++;
		
	}
	
}
