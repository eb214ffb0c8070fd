/*
 * Keeps the street's car population near a target that depends on the hour. The host reports each
 * added or removed car, which updates the unit count in a UnitSpawnController. That controller
 * fires onSpawn, which spawns one car at an entrance and reschedules with the current target.
 * start() must run after setFactory, because saturate and spawn build cars through the factory. A
 * moment change in the stage model also reschedules.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.IntegerInterpolator;
import rs.lib.InterpolatorPoint;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.Car;
import yo.lib.town.car.ClassicCarStreetRideScript;

public class CarsController {
	
	/**
	 * Average car lifetime, handed to the spawn controller together with the expected count.
	 */
	private static final long AVERAGE_CAR_LIFE = 15000L;
	
	private StreetLife myHost;
	private UnitSpawnController mySpawnController;
	private CarFactory myFactory;
	
	private ArrayList<Car> myCars = new ArrayList<Car>();

	/**
	 * Target car count by local hour, for example 4 at hour 9 and 5 at hour 19.
	 */
	private final static IntegerInterpolator ourDensityInterpolator = new IntegerInterpolator(new InterpolatorPoint[]{
		new InterpolatorPoint(0, 			1),
		new InterpolatorPoint(7, 			2),
		new InterpolatorPoint(9, 			4),
		new InterpolatorPoint(11, 			3),
		new InterpolatorPoint(19, 			5),
		new InterpolatorPoint(21, 			4),
		new InterpolatorPoint(22, 			3),
		new InterpolatorPoint(23, 			2),
	});

	public CarsController(StreetLife host) {
		myHost = host;
	}
	
	public void dispose() {
		if(mySpawnController != null) {
			myHost.getLandscape().getStageModel().onChange.remove(myOnStageModelChange);
			mySpawnController.onSpawn.remove(onSpawn);
			mySpawnController.dispose();
			mySpawnController = null;
		}
		
	}

	public void start() {
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		mySpawnController = new UnitSpawnController(ticker);
		mySpawnController.onSpawn.add(onSpawn);
		saturate();
		scheduleSpawn();
		myHost.getLandscape().getStageModel().onChange.add(myOnStageModelChange);
	}
	
	public void afterAdded(Car car) {
		myCars.add(car);
		onCountChange();
	}

	public void afterRemoved(Car car) {
		int i = myCars.indexOf(car);
		myCars.remove(i);
		onCountChange();
	}
	
	private void saturate() {
		// Pre-filling is skipped when the spawn controller uses a fixed delay (not -1).
		if(mySpawnController.fixedDelay != -1) return;
		int expectedCount = findExpectedCount();
		// With 5 expected and 2 present, three cars are made. If more cars are present, n is
		// negative and none are made.
		int n = expectedCount -myCars.size();
		ArrayList<Car> cars = new ArrayList<Car>();
		for(int i = 0; i < n; i++) {
			Car car = createRandomCar();
			car.randomiseSpawnLocation();
			cars.add(car);
		}
		
		// All cars are created and placed before the first one is started.
		n = cars.size();
		for(int i = 0; i < n; i++) {
			Car car = cars.get(i);
			car.start();
		}
	}

	private void onCountChange() {
		mySpawnController.setUnitCount(myCars.size());
	}
	
	private void scheduleSpawn() {
		// With car spawning off, nothing is scheduled.
		if(!StreetLife.SPAWN_CARS) return;
		
		int manCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(manCount);
		mySpawnController.schedule();
	}
	
	public void spawn(boolean spawnOnEntrance) {

		Car car = createRandomCar();
		if(spawnOnEntrance) {
			car.randomiseEntranceLocation();
		} else {
			car.randomiseSpawnLocation();
		}
		// Cars spawned here get a ride script; cars from saturate only get start().
		car.runScript(new ClassicCarStreetRideScript(car));
	}

	private Car createRandomCar() {
		return myFactory.randomise();
	}
	
	private final EventListener onSpawn = new EventListener() {
		@Override
		public void onEvent(Event e) {
			spawn(true);
			scheduleSpawn();
		}
		
	};
	
	private int findExpectedCount() {
		if(!StreetLife.SPAWN_CARS) return 0;
		float hour = myHost.getLandscape().getStageModel().moment.getLocalRealHour();
		// The hour is a float, so hours between the listed points are resolved by the
		// interpolator.
		return (Integer) ourDensityInterpolator.get(hour); 
	}
	
	private final EventListener myOnStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent)e;
			YoStageModelDelta delta = (YoStageModelDelta)de.delta;
			if(delta.momentModelDelta == null || !delta.momentModelDelta.moment) return;
			scheduleSpawn();
		}
	};

	
	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}
	
	public CarFactory getFactory() {
		return myFactory;
	}

}
