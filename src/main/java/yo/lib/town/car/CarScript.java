/*
 * Base for scripts that drive a single car, keeping it typed as Car alongside the actor.
 */
package yo.lib.town.car;

import rs.lib.actor.Actor2dScript;

/**
 * Script driving one car.
 */
public class CarScript extends Actor2dScript {
	protected Car myCar;

	public CarScript(Car car) {
		super(car);
		myCar = car;
	}

	public Car getCar() {
		return myCar;
	}
}
