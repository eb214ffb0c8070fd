/*
 * Produces random vehicles for the town street: a fixed list pairs each weight with a runnable
 * that builds one vehicle bound to the factory's street life, and randomise lets RandomUtil pick
 * and run one entry, then has the chosen car randomise itself.
 */
package yo.lib.landscape.town.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.ProbabilityCode;
import rs.lib.util.RandomUtil;
import rs.lib.util.ResultRunnable;

import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.Fiat500;
import yo.lib.town.car.Hippobus;
import yo.lib.town.car.Kopeika;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.street.CarFactory;
import yo.lib.town.street.StreetLife;

public class TownCarFactory extends CarFactory {

	/**
	 * Weights are relative chances per entry, and the listed ones add up to 0.84. The runnables
	 * read myStreetLife only when they run, not while the list is built.
	 */
	private List<ProbabilityCode> mySpawnArray = Arrays.asList(
			new ProbabilityCode(0.2f, new ResultRunnable() {
				public Object run() {
					return new WvBug(myStreetLife);

				}
			}),
			new ProbabilityCode(0.2f, new ResultRunnable() {
				public Object run() {
					return new Fiat500(myStreetLife);
				}
			}),
			new ProbabilityCode(0.1f, new ResultRunnable() {
				public Object run() {
					return new Kopeika(myStreetLife);
				}
			}),
			new ProbabilityCode(0.1f, new ResultRunnable() {
				public Object run() {
					return new Taxi(myStreetLife);
				}
			}),
			new ProbabilityCode(0.1f, new ResultRunnable() {
				public Object run() {
					Hippobus b = new Hippobus(myStreetLife);
				    // On average half of these buses get the hippie flag.
				    if (Math.random() < 0.5) b.hippie = true;
					return b;
				}
			}),
			new ProbabilityCode(0.05f, new ResultRunnable() {
				public Object run() {
					return new Lorry(myStreetLife);
				}
			}),
			new ProbabilityCode(0.05f, new ResultRunnable() {
				public Object run() {
					return new Bus(myStreetLife);
				}
			}),
			new ProbabilityCode(0.01f, new ResultRunnable() {
				public Object run() {
					// Police variant: the same car class with the police flag set, the beacon on
					// and its speed range narrowed to 0.15 to 0.2.
					Fiat500 f = new Fiat500(myStreetLife);
				    f.police = true;
				    f.setBeaconOn(true);
				    f.getSpeedRange().set(0.15f, 0.2f);
					return f;
				}
			}),
			new ProbabilityCode(0.01f, new ResultRunnable() {
				public Object run() {
					return createAmbulance();
				}
			}),
			new ProbabilityCode(0.02f, new ResultRunnable() {
				public Object run() {
					return createRover();
				}
			})
			);
	
	
	public TownCarFactory(StreetLife streetLife) {
		super(streetLife);
	}

	public Car randomise () {
	    // The cast holds because every entry returns a Car; car.randomise() runs after the entry's
	    // own setup.
	    Car car = (Car)RandomUtil.runProbabilityCode(mySpawnArray);
	    car.randomise();
	    return car;
	}

}
