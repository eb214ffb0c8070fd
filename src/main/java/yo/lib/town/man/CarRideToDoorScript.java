package yo.lib.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.car.Car;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/** 
 * Car ride at a doorway: either leave the car and go home, or leave the house and ride away
 */
public class CarRideToDoorScript extends Script {
	// GO IN..
	public static final int HOME = 1;
	public static final int CAR_WAIT_TO_START = 4;
	public static final int CABIN = 3;
	// RIDE AWAY
	public static final int AWAY = 2;

	/**
	 * myState reuses the numbers of HOME, AWAY, CABIN and CAR_WAIT_TO_START, so IDLE equals HOME
	 * and BOARDING equals AWAY.
	 */
	public static final int IDLE = 1;
	public static final int BOARDING = 2;

	/**
	 * time before man does anything after start
	 */
	private float myManExitDelayMs;

	/**
	 * time before the car spawns
	 */
	private float myCarSpawnDelayMs;

	/**
	 * time before next try to use the doorway
	 */
	private float myNextDoorwayTryDelayMs;

	/**
	 * time to stay in cabin before taking off
	 */
	private float myCarTakeoffDelay;

	/**
	 * HOME or AWAY
	 */
	private int myWhere = HOME;
	
	private int myState = 0;

	/**
	 * can work only with valid doorway
	 */
	private DoorwayLocation myDoorway;
	
	/**
	 * man is required to board
	 */
	private Man myMan;

	/**
	 * street life of the man
	 */
	private StreetLife myStreetLife;

	private Car myCar;

	/**
	 * subscript responsible for doorway
	 */
	private DoorwayScript myDoorwayScript;

	/**
	 * set when the man has left the doorway and waits for the car
	 */
	private boolean myIsManReadyForBoarding = false;

	/**
	 * it this is valid car is waiting for man to board
	 */
	private boolean myIsCarReadyForBoarding = false;

	private float myBoardingY1;
	private float myBoardingZ1;

	private float myBoardingZ2;

	private float myBoardingY2;

	private float myBoardingScale1;

	private float myBoardingScale2;

	private EventListener onStreetLifeDetach = new EventListener() {
		public void onEvent(Event event_) {
			// Losing the street life ends the ride; doFinish disposes a man still held here.
			cancel();
		}
	};

	private EventListener onDoorwayFinish = new EventListener() {
		public void onEvent(Event event_) {
			DoorwayScript ds = myDoorwayScript;
			myDoorwayScript = null;
			if (!ds.isCancelled()) {
				// The man is inside the house; clearing myMan keeps doFinish from disposing him.
				if (myWhere == HOME) {
					myState = CAR_WAIT_TO_START;
					myCarTakeoffDelay = randomiseCarTakeoffDelay();
					myMan = null; // drop reference, man is now inside

				} else {
					// The man and the car arrive in either order; boarding starts only once both
					// flags are set.
					myIsManReadyForBoarding = true;
					validateBoarding();
				}
			}
		}
	};

	private EventListener onCarPoiStop = new EventListener() {
		public void onEvent(Event event_) {
			if (myWhere == HOME) {
				startHomeBoarding();
			} else {
				myIsCarReadyForBoarding = true;
				validateBoarding();
			}
		}
	};

	public CarRideToDoorScript(Man man, DoorwayLocation door, int where) {

		super();
		myMan = man;
		myDoorway = door;
		myWhere = where;
		myStreetLife = man.getStreetLife();
	}

	@Override
	protected void doStart() {
		myStreetLife.onDetach.add(onStreetLifeDetach);

		float vs = myMan.getLandscape().getVectorScale();

		myState = IDLE;

		myBoardingY1 = 0;
		// At the car the man stands vs * 20 higher and at 70% of his scale.
		myBoardingY2 = vs * 20;

		myBoardingScale2 = 0.7f * myMan.getScale();

		if (myWhere == HOME) {
			spawnCar();
		} else {
			// random delays up to a second, in ms

			myManExitDelayMs = (float) (Math.random() * 1.0 * 1000.0);
			myCarSpawnDelayMs = (float) (Math.random() * 1.0 * 1000.0);

		}
	}

	@Override
	protected void doFinish() {
		myStreetLife.onDetach.remove(onStreetLifeDetach);

		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}

		// dispose the man
		if (myMan != null) {
			// The man may not be a StreetLife actor yet, e.g. in HOME before boarding adds him.
			if (myMan.getStreetLife().isChild(myMan))
				myMan.getStreetLife().removeActor(myMan);
			myMan.dispose();
			myMan = null;
		}
	}

	private void tryDoorway() {

		// try the same specific door
		if (!myDoorway.isBusy()) {
			startDoorwayScript();
		} else {
			// retry later in order not to start script constantly
			myNextDoorwayTryDelayMs = 5000;// 5 sec

		}
	}

	private void startDoorwayScript() {
		DoorwayScript script = new DoorwayScript(myMan, myDoorway);
		myDoorwayScript = script;

		if (myWhere == HOME) {
			myMan.setDirection(3);

			script.z2 = myMan.getZ();

			script.onFinishSignal.add(onDoorwayFinish);
			runSubScript(script);

		} else {
			myMan.selectStreetLocation(myDoorway);

			// set street location at the doorway to be ready for boarding
			myMan.setDirection(4);

			// The man leaves the house at the same street edge that HOME boarding walks to,
			// road.z1 - 1.
			script.z2 = myDoorway.road.z1 - 1;

			script.onFinishSignal.add(onDoorwayFinish);
			runSubScript(script);

		}
	}

	private void validateBoarding() {
		boolean both = myIsManReadyForBoarding 
			&& myIsCarReadyForBoarding;

		if (both) {
			startAwayBoarding();
		}
	}

	private void startHomeBoarding() {
		myState = BOARDING;

		// Read before the man is shrunk, so this holds his full size for the doorway end of the
		// walk.
		myBoardingScale1 = myMan.getScale();

		myBoardingZ1 = myDoorway.road.z1 - 1;
		myBoardingZ2 = myCar.getZ() + 0.1f;

		myMan.updateZSpeed();

		myMan.setX(myDoorway.x);
		myMan.setZ(myBoardingZ2);
		myMan.setY(myBoardingY2);

		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);

		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);

		if (!myMan.getStreetLife().isChild(myMan))
			myMan.getStreetLife().addActor(myMan);
	}

	private void startAwayBoarding() {
		myState = BOARDING;

		myBoardingZ1 = myMan.getZ();
		myBoardingZ2 = myCar.getZ() + 0.1f;

		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		myMan.setBigThreat(true);

		myBoardingScale1 = myMan.getScale();
	}

	private void spawnCar() {
		Car car = myMan.getStreetLife().getCarsController().getFactory().randomise();
		myCar = car;

		StreetLocation sl = new StreetLocation();
		sl.lane = myDoorway.carStreet.lanes[0];
		// The car drives the first lane and stops at this doorway, which fires onPoiStop.
		sl.anchor = 1;
		car.setStreetLocation(sl);
		car.setPoi(myDoorway);
		car.onPoiStop.add(onCarPoiStop);

		car.start();

	}

	@Override
	protected void doTick(float dt) {

		// In HOME both start delays stay 0, so only the doorway retry timer acts here.
		if (myState == IDLE) {
			if (myManExitDelayMs > 0) {
				myManExitDelayMs -= dt;
				if (myManExitDelayMs <= 0) {
					tryDoorway();
				}
			}

			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs -= dt;
				if (myCarSpawnDelayMs <= 0) {
					spawnCar();
				}
			}

			if (myNextDoorwayTryDelayMs > 0) {
				myNextDoorwayTryDelayMs -= dt;
				if (myNextDoorwayTryDelayMs <= 0) {
					tryDoorway();
				}

			}
		} else {
			if (myState == BOARDING) {

				float z1 = myMan.getZ();
				float z2 = z1 + myMan.zSpeed * dt;

				// Direction 3 must raise z and 4 lower it, as these end checks assume.
				if (myMan.getDirection() == 3) {
					if (z2 >= myBoardingZ1) {
						z2 = myBoardingZ1;

						// restart
						myState = IDLE;
						tryDoorway();
					}
				} else if (myMan.getDirection() == 4) {
					if (z2 <= myBoardingZ2) {
						// INSIDE THE CAR
						z2 = myBoardingZ2;

						myState = CABIN;

						myMan.getBody().stopAnimation();
						handleCabinEnter();

						// do not make any positioning
						return;
					}
				}

				// modulate y and sc according to z pos
				float r = (myMan.getZ() - myBoardingZ1)
						/ (myBoardingZ2 - myBoardingZ1);

				// r is 0 at the doorway end and 1 at the car; with scale 1 and vs 1, r 0.5 gives y
				// 10 and scale 0.85.
				myMan.setY(myBoardingY1 + r * (myBoardingY2 - myBoardingY1));

				float sc1 = r * (myBoardingScale2 - myBoardingScale1)
						+ myBoardingScale1;
				myMan.setScale(sc1);

				myMan.setZ(z2);

			} // boarding

			if (myState == CAR_WAIT_TO_START) {
				myCarTakeoffDelay -= dt;
				if (myCarTakeoffDelay <= 0) {
					// reset
					myState = HOME;

					// The car may already be disposed when the wait ends.
					if (!myCar.isDisposed())
						myCar.start();

					finish();
				}
			}
		}
	}

	private void handleCabinEnter() {
		
		// Throws unless the man is a StreetLife actor, which the doorway exit ensures for AWAY.
		if (!myMan.getStreetLife().isChild(myMan))
			throw new RuntimeException("Man doesn't belong to StreetLife");
		
		myMan.getStreetLife().removeActor(myMan);


		// remove man once in the car
		myMan.dispose();
		myMan = null;

		// now wait in the car before taking off
		myState = CAR_WAIT_TO_START;
		myCarTakeoffDelay = randomiseCarTakeoffDelay();

	}

	private float randomiseCarTakeoffDelay() {
		// 500 to 2500 ms.
		return (float) ((0.5 + 2 * Math.random()) * 1000.0);
	}

}
