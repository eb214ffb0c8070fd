/*
 * Manages the walking men of the street scene: how many there should be, where they come from and
 * where they go. start() builds the router, the factory and a UnitSpawnController, fills the
 * street at once with saturate(), and then relies on the controller's onSpawn event to add one man
 * per tick of its schedule. The target head count comes from an hour-of-day table in
 * findExpectedCount(), and it is re-pushed to the controller whenever the stage moment changes.
 * Each man gets a start (an entrance or an in-place spawn point), a finish and a router-built
 * route, and is driven by a script. A separate timer in myCafeEntranceTime sends some entrants to
 * free cafe chairs.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.IntegerInterpolator;
import rs.lib.InterpolatorPoint;
import rs.lib.actor.Actor2dEvent;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.ClassicManFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManHeartsController;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.ManStreetRouter;

public class MenController {
	/**
	 * Passed to the spawn controller as the average unit life on every scheduleSpawn().
	 */
	private final static long AVERAGE_MAN_LIFE = 20000;
	/**
	 * Read by findExpectedCount() with the local hour; for example, hour 8 gives 8 men, hour 0
	 * gives 1, and on notable date 3 the result is doubled to 16 and 2.
	 */
	private final static IntegerInterpolator ourDensityInterpolator = new IntegerInterpolator(new InterpolatorPoint[] {
		// expected number of men on the street by hour of day
		new InterpolatorPoint(0, 1),
		new InterpolatorPoint(7, 2),
		new InterpolatorPoint(8, 8),
		new InterpolatorPoint(9, 8),
		new InterpolatorPoint(18, 5),
		new InterpolatorPoint(19, 8),
		new InterpolatorPoint(21, 4),
		new InterpolatorPoint(22, 3),
		new InterpolatorPoint(23, 2)
	});
	
	// instance
	private StreetLife myHost;
	/**
	 * The next four fields are created in start(); dispose() treats a non-null myRouter as the
	 * sign that start() ran.
	 */
	private ClassicManFactory myFactory;
	private Ticker myTicker;
	private ManStreetRouter myRouter;
	private UnitSpawnController mySpawnController;
	
	public MenController(StreetLife host) {
		myHost = host;
	}
	
	/**
	 * Does nothing unless start() ran; listeners are removed before the factory and spawn
	 * controller are disposed, so no event reaches a disposed object.
	 */
	public void dispose() {
		if (myRouter != null) {
			myHost.getLandscape().getStageModel().onChange.remove(onStageModelChange);
			myFactory.dispose();
			myFactory = null;
			mySpawnController.onSpawn.remove(onSpawn);
			mySpawnController.dispose();
			mySpawnController = null;
		}
	}
	
	/**
	 * The expected count depends on the hour, so a change of the moment pushes the new target to
	 * the spawn controller.
	 */
	private final EventListener onStageModelChange = new EventListener() {		
		@Override
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent)e;
			YoStageModelDelta delta = (YoStageModelDelta)de.delta;
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
				scheduleSpawn();
			}
		}		
	};
		
	/**
	 * Each scheduled spawn adds one man through an entrance, then books the next spawn.
	 */
	private final EventListener onSpawn = new EventListener() {		
		@Override
		public void onEvent(Event e) {
			spawn(true);
			scheduleSpawn();
		}
	};

	/**
	 * The order matters: saturate() and spawn() need the router and factory, scheduleSpawn() needs
	 * the spawn controller, and scheduleCafeEntrance() needs myTicker.
	 */
	public void start() {
		myRouter = new ManStreetRouter(myHost);
		myFactory = new ClassicManFactory(myHost.getCreatureContext());
		myTicker = myHost.getLandscape().getStageModel().ticker;
		mySpawnController = new UnitSpawnController(myTicker);
		mySpawnController.onSpawn.add(onSpawn);
		
		saturate();
		scheduleSpawn();
		
		scheduleCafeEntrance();
		
		myHost.getLandscape().getStageModel().onChange.add(onStageModelChange);
	}
	
	private ArrayList<Man> myMen = new ArrayList<Man>();
	/**
	 * Ticker time after which the next spawn through an entrance goes to a cafe chair; -1 until
	 * scheduleCafeEntrance() runs with a cafe present.
	 */
	private float myCafeEntranceTime = -1f;
	
	/**
	 * Keeps the spawn controller's live count in step with myMen, so start() must have run first.
	 */
	public void afterAdded(Man man) {
		myMen.add(man);
		onCountChange();
	}
	
	public void afterRemoved(Man man) {
		int i = myMen.indexOf(man);
		if (i == -1) {
			D.severe("Man.dispose(), man not found in StreetLife.men");
		}
		myMen.remove(i);
		onCountChange();
	}
	
	private void onCountChange() {
		mySpawnController.setUnitCount(myMen.size());
	}
	
	/**
	 * Spawns enough men at once to reach findExpectedCount(), without entrances; nothing happens
	 * while temperature is not provided. For example, an expected 8 with 3 present gives 5
	 * in-place spawns.
	 */
	public void saturate() {
		if (StreetLife.SPAWN_MEN && myHost.getLandscape().getStageModel().getWeather().temperature.isProvided()) {
			saturateCafe();
			int cnt = findExpectedCount() - myMen.size();
			for (int i = 0; i < cnt; i++) {
				spawn(false);
			}
		}
	}
	
	
	/**
	 * Seats at most three men: the count is drawn from the bounds ed - 0.75 and ed + 0.75, has 0.5
	 * added, is clamped to 0..chairCount and floored. For example, density 0.5 with 4 chairs gives
	 * ed 2; a draw of 2.3 becomes 2.8, which gives a pair. Any count left after the pair adds one
	 * random chair.
	 */
	private void saturateCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe != null && cafe.isOpen() && cafe.isGoodWeather()) {
			float ed = cafe.findCurrentExpectedDensity() * cafe.getChairCount();
			float delta = 0.75f;
			float value = RandomUtil.range2(ed - delta, ed + delta) + 0.5f;
			
			int count =	(int)Math.floor(Math.min(cafe.getChairCount(), Math.max(0f, value)));
			if (count >= 2) {
				// pick pair
				CafeChairLocation[] pair = cafe.getChairPair();
				spawnManInChair(pair[0]);
				spawnManInChair(pair[1]);
				count -= 2;
			}
			if (count != 0) {
				spawnManInChair(cafe.randomiseChair(true));
			}
		}
	}
	
	/**
	 * Sends a new sitting man from a random entrance along a router-built route to a free chair;
	 * nothing happens if randomiseChair finds none.
	 */
	private void cafeEntrance() {
		Cafe cafe = myHost.getCafe();
		if (cafe != null && cafe.isOpen() && cafe.isGoodWeather()) {
			CafeChairLocation chair = cafe.randomiseChair(true);
			if (chair != null) {
				// create man
				Man man =  createChairMan();
									
				// randomise route
				StreetLocation start = myHost.getMenController().randomiseEntrance(man);
				ArrayList<StreetLocation> route = myHost.getMenController().myRouter.buildRoute(start, chair);
				
				// create script
				ManRouteScript script = new ManRouteScript(man, route);
				man.runScript(script);
			}
		}
	}
	
	/**
	 * Spaces cafe arrivals by the chair turnover: for example, density 0.5, a stay centre of 60000
	 * and 6 chairs give 1/0.5 * 60000 / 6 = 20000 added to the ticker's last time. A zero density
	 * makes the float result infinite, so the entrance never becomes due.
	 */
	private void scheduleCafeEntrance() {
		Cafe cafe = myHost.getCafe();
		if (cafe != null) {
			myCafeEntranceTime = 1f / cafe.findCurrentExpectedDensity() * cafe.stayRange.getCenter() / cafe.getChairCount() + myTicker.getLastMs();
		}
	}
	
	public void spawnManInChair(CafeChairLocation chair) {
		// create man
		Man man =  createChairMan();
		man.selectStreetLocation(chair);
	}
	
	/**
	 * Type 6 men are made to sit and keep their default height, which suits chair placement.
	 */
	private Man createChairMan() {
		Man man =  myFactory.createForType(6);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}
	
	/**
	 * Refreshes the controller's life and target count before rescheduling, so the timing always
	 * reflects the current hour.
	 */
	private void scheduleSpawn() {
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}
	
	/**
	 * Entrance spawns go first to a due cafe entrance, then with 10% chance to a car ride when
	 * cars and doorways exist; everything else becomes a walker whose type and finish preference
	 * depend on the hour.
	 */
	public void spawn(boolean viaEntrance) {
		
		if (viaEntrance && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getLastMs()) {
			
			cafeEntrance();
			scheduleCafeEntrance();
			
		} else if (viaEntrance && Math.random() < 0.1 && StreetLife.SPAWN_CARS && myHost.haveDoorways()) {
		
			spawnManWithCarRide();
			
		} else {
			// create man		
			int type = 4;
			boolean appendPeriodicRoute = false;
			boolean manPreferStreetForFinish = true;
			
			YoStageModel stageMpdel = myHost.getLandscape().getStageModel();
			float hour = stageMpdel.moment.getLocalRealHour();
			float temperature = stageMpdel.getWeather().feelsLikeTemperature.safeValue;
			// A NaN feels-like temperature is ignored, so only the hour can make it night in that
			// case.
			boolean night = hour < 7 || hour > 21 || (!Float.isNaN(temperature) && temperature < -30);
			if (night) {
				type = 3;
				manPreferStreetForFinish = false;
			} else if (hour > 8 && hour < 9) {
				if(!(Math.random() < 0.5)) {
					type = 1;
					manPreferStreetForFinish = false;
				}
			} else if(hour > 14 && hour < 16 && Math.random() < 0.5) {
				// appendPeriodicRoute is passed below as the streetsOnly argument of
				// randomiseEntrance, so these men enter by street or avenue, never by doorway.
				manPreferStreetForFinish = false;
				appendPeriodicRoute = true;
			} else {
				type = 1;
				manPreferStreetForFinish = false;
			}
			
			if (stageMpdel.getDay().isNotableDate(3) && Math.random() < 0.5) {
				type = 5;
			}

			Man man = randomise(type);
			
			StreetLocation start;
			if (viaEntrance) {
				// In-place spawns (saturation) start somewhere along a road instead of at its end.
				start = randomiseEntrance(man, appendPeriodicRoute);
			} else {
				start = randomiseSpawnLocation(man);
			}
			
			StreetLocation finish = randomiseRouteFinish(man, start, manPreferStreetForFinish);
			ArrayList<StreetLocation> route = randomiseRoute(start, finish);

			ManRouteScript jm = new ManRouteScript(man, route);
	
			man.runScript(jm);
			
			
			if (stageMpdel.getDay().isNotableDate(2)) {
				if (Math.random() < 0.5) {
					ManHeartsController heartsController = new ManHeartsController(man);
					man.setHeartsController(heartsController);
					heartsController.start();
				}
			}
			
			
		}
		
	}
	
	/**
	 * Needs at least one doorway, since the index is drawn from the doorway list size; spawn()
	 * checks haveDoorways() before calling it.
	 */
	public void spawnManWithCarRide() {
				
		Man man =  randomise(1);
		DoorwayLocation door = myHost.getDoorwayLocations().get((int)(myHost.getDoorwayLocations().size() * Math.random()));
		
		int dir = Math.random() < 0.5 ? 1 : 2;
		CarRideToDoorScript spawn = new CarRideToDoorScript(man, door, dir);
		spawn.setPlay(true);
		spawn.setTicker(myHost.getLandscape().getStageModel().ticker);
		spawn.start();
	}
	
	/**
	 * Men made here remove and dispose themselves on exit through onManExit.
	 */
	public Man createRandomMan() {
		Man man = myFactory.createAnyone();
		man.randomise();
		man.onExit.add(onManExit);
		return man;
	}
	
	public Man randomise(int type) {
		Man man = myFactory.createForType(type);
		if (D.debug) {
		}
		man.randomise();
		return man;
	}
	
	public Street randomiseStreet() {
		int roadIndex = myHost.manStreetIndices.get((int)(Math.random() * myHost.manStreetIndices.size()));
		Street street = myHost.streets.get(roadIndex);
		return street;
	}
	
	/**
	 * A null street picks a random one from manStreetIndices; x and z come from the street's own
	 * randomisers and the direction is 1 or 2 with equal chance.
	 */
	public StreetLocation randomiseStreetLocation(Street street) {
		if (street == null) {
			street = randomiseStreet();
		}
		StreetLocation m = new StreetLocation();
		m.road = street;
		m.x = street.randomiseX();
		m.z = street.randomiseZ();
		m.direction = Math.random() < 0.5 ? 1 : 2; 
		return m;		
	}
	
	public StreetLocation randomiseAvenueLocation(Avenue avenue) {
		return randomiseAvenueLocation(avenue, 0);
	}
	
	/**
	 * A z that falls inside a crossing street is moved 1 unit outside it, to either side. x and
	 * direction are set only when direction is non-zero, so the one-argument overload leaves them
	 * as created.
	 */
	public StreetLocation randomiseAvenueLocation(Avenue avenue, int direction) {
		if (avenue == null) {
			int avenueIndex = (int)(Math.random() * myHost.avenues.size());
			avenue = myHost.avenues.get(avenueIndex);
		}
		StreetLocation m = new StreetLocation();
		m.road = avenue;
		
		m.z = avenue.z2 + (float)Math.random() * (avenue.z1 - avenue.z2);
		
		// correct z if avenue crosses a street
		Street cross = myHost.findStreetForZ(m.z);
		if (cross != null) {
			m.z = Math.random() < 0.5 ? cross.z1 + 1f : cross.z2 - 1f;
		}
		if (direction != 0) {
			m.direction = direction;
			m.x = avenue.getXForZ(m.z, m.direction);
		}
		
		return m;		
	}
	
	public StreetLocation randomiseStreetEntrance() {
		return randomiseStreetEntrance(null);
	}
	
	public StreetLocation randomiseStreetEntrance(Street street) {
		return randomiseStreetEntrance(street, -1);
	}
	
	/**
	 * Anchor -1 picks an end at random; anchor 1 places the man at x1 heading in direction 2 and
	 * any other anchor at x2 heading in direction 1. Because 1 - random lies in (0, 1], z can
	 * reach z1 but never exactly z2.
	 */
	public StreetLocation randomiseStreetEntrance(Street street, int anchor) {
		if (street == null) {
			street = randomiseStreet();
		}
		StreetLocation finish = new StreetLocation();
		finish.road = street;

		if (anchor == -1) {
			finish.anchor = Math.random() < 0.5 ? 1 : 2;
		} else {
			finish.anchor = anchor;
		}
		if (finish.anchor == 1) {
			finish.x = street.x1;
			finish.direction = 2;
		} else {
			finish.x = street.x2;
			finish.direction = 1;
		}
		finish.z = street.z2 + (1f - (float)Math.random()) * (street.z1 - street.z2);
		return finish;
	}
	
	public StreetLocation randomiseAvenueEntrance() {
		return randomiseAvenueEntrance(null);
	}
	
	/**
	 * Returns null when avenue entrances are disabled; callers fall back to a street entrance.
	 */
	public StreetLocation randomiseAvenueEntrance(Avenue avenue) {
		if (!myHost.avenueEntranceEnabled) {
			return null;
		}
		if (avenue == null) {
			int roadIndex = (int)(Math.random() * myHost.avenues.size());
			avenue = myHost.avenues.get(roadIndex);
		}
		StreetLocation finish = new StreetLocation();
		finish.road = avenue;
		finish.anchor = 2;
		finish.direction = 3;
		finish.z = avenue.z2;
		finish.x = avenue.getXForZ(finish.z, finish.direction);
		return finish;
	}
	
	/**
	 * Without profile projection a street and an avenue are equally likely; with no avenues the
	 * street is always chosen.
	 */
	public StreetLocation randomiseSpawnLocation(Man man) {
		StreetLocation finish = null;
		if (man.profileProjection) {
			finish = randomiseStreetLocation(null);
		} else {
			float rnd = (float)Math.random();
			if (rnd < 0.5 || man.profileProjection || myHost.avenues.size() == 0) {
				finish = randomiseStreetLocation(null);
			} else if (rnd < 1f) {
				finish = randomiseAvenueLocation(null);
			}
		}
		return finish;
	}
	
	
	public StreetLocation randomiseEntrance(Man man) {
		return randomiseEntrance(man, false);
	}

	/**
	 * Default shares are street 0.5, avenue 0.25 and doorway 0.25. With streetsOnly or no doorways
	 * they become street 0.7 and avenue 0.3, and disabled avenue entrances hand the avenue share
	 * to streets, for example street 0.75 and doorway 0.25.
	 */
	public StreetLocation randomiseEntrance(Man man, boolean streetsOnly) {
		StreetLocation entrance = null;
		if (man.profileProjection) {
			entrance = randomiseStreetLocation(null);
		} else {
			float streetEnrance = 0.5f;
			float avenueEntrance = 0.75f;
			float doorwayEntrance = 1f;
			
			if (streetsOnly || !myHost.haveDoorways()) {
				streetEnrance = 0.7f;
				avenueEntrance = 1f;
				doorwayEntrance = 0f;
			}
			
			// avenue share goes to streets
			if (!myHost.avenueEntranceEnabled) {
				streetEnrance = avenueEntrance;
			}
			
			float rnd =  (float)Math.random();
			if (rnd < streetEnrance) {
				entrance = randomiseStreetEntrance();
			} else if (rnd < avenueEntrance) {
				entrance = randomiseAvenueEntrance();
				if (entrance == null) {
					entrance = randomiseStreetEntrance();
				}
			} else if (rnd < doorwayEntrance) {
				DoorwayLocation doorway = myHost.randomiseDoorway();
				entrance = doorway;
				// A busy doorway is swapped for a street entrance instead of being reused.
				if (doorway.isBusy()) {
					entrance = randomiseStreetEntrance();
				}
			}
		}
		return entrance;
	}

	public ArrayList<StreetLocation> randomiseCasualRouteForEntrance(Man man) {
		StreetLocation start = randomiseEntrance(man);
		StreetLocation finish = randomiseRouteFinish(man, start);
		ArrayList<StreetLocation> route = myRouter.buildRoute(start, finish);
		return route;				
	}
	
	public ArrayList<StreetLocation> randomiseRoute(StreetLocation start, StreetLocation finish) {
		return myRouter.buildRoute(start, finish);
	}
	
	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}

	/**
	 * Profile-projected men must start on a Street and finish at its other end (a random end when
	 * the start anchor is -1). Other men use the same shares as randomiseEntrance, avoiding a
	 * finish at the start's own street end or avenue where they can.
	 */
	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start, boolean streetsOnly) {
		StreetLocation finish = null;
		if (man.profileProjection) {
			if (!(start.road instanceof Street)) {
				throw new RuntimeException("start.road is not Street for profileProjection");
			}
			// for profile projection trace only streets
			int anchor = 0;
			if (start.anchor == -1) {
				anchor = Math.random() < 0.5 ? 1 : 2;
			} else if (start.anchor == 1) {
				anchor = 2;
			} else {
				anchor = 1;
			}
			if (!(start.road instanceof Street)) {
				D.severe("road is not Street");
			}
			finish = randomiseStreetEntrance((Street)start.road, anchor);
		} else {
			float streetEnrance = 0.5f;
			float avenueEntrance = 0.75f;
			float doorwayEntrance = 1f;
			
			if (streetsOnly || man.profileProjection || !myHost.haveDoorways()) {
				streetEnrance = 0.7f;
				avenueEntrance = 1f;
				doorwayEntrance = 0f;
			}
			
			// avenue share goes to streets
			if (!myHost.avenueEntranceEnabled || man.profileProjection) {
				streetEnrance = avenueEntrance;
			}

			float rnd =  (float)Math.random();
			if (rnd < streetEnrance) {
				// finish on street
				int roadIndex = myHost.manStreetIndices.get((int)(Math.random() * myHost.manStreetIndices.size()));
				Street road = (Street)myHost.roads.get(roadIndex);
				
				int anchor;
				if (Math.random() < 0.5) {
					anchor = 1;
				} else {
					anchor = 2;
				}
				// go to the opposite end when the start is at the same end of the same street
				if (start != null && start.road == road && start.anchor == anchor) {
					if (start.anchor == 1) {
						anchor = 2;
					} else {						
						anchor = 1;
					}
				}
				
				finish = randomiseStreetEntrance(road, anchor);
			} else if (rnd < avenueEntrance) {
				// finish on avenue
				int index = (int)(Math.random() * myHost.avenues.size());
				Avenue avenue = myHost.avenues.get(index);

				// try to go to a different avenue
				if (start != null && start.road == avenue) {
					index++;
					// Steps to the next avenue with wrap-around; with a single avenue this picks
					// the same one again.
					index %= myHost.avenues.size();
					avenue = myHost.avenues.get(index);
				}
				
				finish = randomiseAvenueEntrance(avenue);
			} else if (rnd < doorwayEntrance) {
				// finish on doorway
				DoorwayLocation startDoorway = start instanceof DoorwayLocation ? (DoorwayLocation)start : null;
				// The start doorway is passed on, so randomiseDoorway can take it into account.
				finish = myHost.randomiseDoorway(startDoorway);
			}
		}
		return finish;
	}
		
	/**
	 * Drops the listener first, detaches the man from the host only if he is still a child, then
	 * disposes him.
	 */
	private EventListener onManExit = new EventListener() {		
		@Override
		public void onEvent(Event e) {
			Man man = (Man)((Actor2dEvent)e).actor;
			man.onExit.remove(onManExit);
			if (myHost.isChild(man)) {
				myHost.removeActor(man);  
			}
			man.dispose();
		}
	};
	
	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}
	
	/**
	 * Returns 0 when men are switched off or no temperature is provided, which also stops
	 * saturate() and lowers the scheduled target.
	 */
	private int findExpectedCount() {
		YoStageModel stageModel = myHost.getLandscape().getStageModel();
		int count = 0;
		if (StreetLife.SPAWN_MEN && stageModel.getWeather().temperature.isProvided()) {
			float hour = stageModel.moment.getLocalRealHour();
			count = (Integer)ourDensityInterpolator.get(hour);
			if (stageModel.getDay().isNotableDate(3)) {
				count *= 2;
			}
		}
		return count;
	}
	
	public ClassicManFactory getFactory() {
		return myFactory;
	}
	
}
