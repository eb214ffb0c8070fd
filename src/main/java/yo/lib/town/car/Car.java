/*
 * Drives a town vehicle along its lane. In state 1 each tick caps the target speed by a requested
 * stop, a point of interest ahead and the nearest same-direction car in front, then accelerates
 * and moves. In state 2 it counts down timers that honk or restart the car. start() re-links the
 * car to the car ahead through that car's onStart signal, so stopped queues restart with random
 * delays. It also finds a vacant spawn x, tints cabin, flasher and beacon parts, and reports
 * arrival through onPoiStop.
 */
package yo.lib.town.car;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.actor.Actor2d;
import rs.lib.actor.Actor2dEvent;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.town.Vehicle;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class Car extends Vehicle {
	public Car(StreetLife sl, String name) {
		super(sl, name);

		float vs = getLandscape().getVectorScale();
		mySpeedRange = new Range(DEFAULT_SPEED_RANGE.getStart() * vs, DEFAULT_SPEED_RANGE.getEnd() * vs);
		myPreferredAcceleration = DEFAULT_ACCELERATION * vs;

		// Per-car random gaps, 20-100 scaled when stopping and 50-100 scaled when driving, vary
		// the spacing in traffic.
		mySafeStopDistance = (float)((20 + 80 * Math.random()) * vs);
		mySafeDriveDistance = (float)((50 + 50 * Math.random()) * vs);
	}

	@Override
	public void doDispose() {
		if (myPreviousCar != null) {
			myPreviousCar.onStart.remove(onPreviousCarStart);
		}
		super.doDispose();
	}

	@Override
	protected void doInitVehicle() {
		// This reads myHeadLightMc, so a head light must be set first, as the subclass
		// constructors do; the point is computed once.
		if (myGroundLightPoint == null) {
			float vs = myLandscape.getVectorScale() * TOWN_CAR_IDENTITY_SCALE;
			myGroundLightPoint = new Point(
					myHeadLightMc.getX() + 35 * vs,
					myHeadLightMc.getY() + 12 * vs
			);
		}

	}

	@Override
	protected void doAdded() {
		super.doAdded();
		updateBeaconVisibility();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);

		float vs = getLandscape().getVectorScale();

		boolean stopAtPreviousCar = false;
		Car previousCar = myPreviousCar;
		switch (myState) {
			case 1:
				float x = getScreenX();
				float sign = getDirectionSign();
				float preferredXSpeed = myPreferredSpeed;
				float preferredAcceleration = myPreferredAcceleration;

				if (myIsStopRequested) {
					preferredXSpeed = 0;
				}

				if (!Float.isNaN(myPoiX)) {
					float d = (myPoiX - x) * sign;
					if (d < 0) {
						//finished at poi
						stop();
						myPoi = null;
						myPoiX = Float.NaN;
						handlePoiStop();
						return;
					} else {
						// Braking distance is v²/(2a): speed 0.1 and acceleration 0.0001 give 50.
						// If only 25 remains, deceleration is raised to 0.01/25/2 = 0.0002 so the
						// car still stops at the point.
						float breakingDistance = xSpeed * xSpeed / myPreferredAcceleration / 2;
						if (breakingDistance > d) {
							preferredAcceleration = xSpeed * xSpeed / d / 2;
						}
						if (d < breakingDistance) {
							preferredXSpeed = Math.min(preferredXSpeed, 0.01f * vs);
						}

					}

				}

				if (previousCar != null) {
					float d = getDistance(previousCar, this);
					float dcSpeed = xSpeed - previousCar.xSpeed;
					float decIfInF = dcSpeed * dcSpeed / myPreferredAcceleration / 2;
					// Stops within the safe gap plus the distance needed to shed the speed
					// difference, then matches the leader's speed.
					if (d <= mySafeStopDistance + decIfInF) {
						stopAtPreviousCar = true;

						preferredXSpeed = Math.min(preferredXSpeed, previousCar.xSpeed);
						if (dcSpeed > 0) {
							if (decIfInF > d - mySafeStopDistance) {
								preferredAcceleration = (dcSpeed * dcSpeed) / (d - mySafeStopDistance) / 2;
							}
						}
						// Counts as queued behind the car ahead only while that car is in state 2
						// and this car is slowing, not catching up.
						if (preferredXSpeed > xSpeed || previousCar.myState != 2) {
							stopAtPreviousCar = false;
						}
					}
				}

				tickSpeed(dt, preferredXSpeed, preferredAcceleration);

				tickMotion(dt);

				if (Math.abs(xSpeed) < DEFAULT_ACCELERATION * vs) {
					if (myIsStopRequested) {
						stop();
						// Set after stop() because stop() clears myStartDelayMs; the manual stop
						// delay then counts down in state 2.
						myStartDelayMs = myRequestedStopDelayMs;
					} else if (stopAtPreviousCar) {
						myPreviousCarStopHonkToleranceMs = (long)((1000 + 5.0 * Math.random()) * vs);
						stop();
					}
				}
				break;

			case 2:
				if (myPreviousCarStopHonkToleranceMs != -1) {
					myPreviousCarStopHonkToleranceMs -= dt;
					if (myPreviousCarStopHonkToleranceMs < 0) {
						myPreviousCarStopHonkToleranceMs = -1;
						honk();
					}
				}
				if (myStartDelayMs != -1) {
					myStartDelayMs -= dt;
					if (myStartDelayMs < 0) {
						myStartDelayMs = -1;
						start();
					}
					break;
				} else {

					// With no start delay the car stays stopped and the beacon tick below is
					// skipped.
					return;
				}

		}

		if (myBeaconLight != null && myBeaconLight.isVisible()) {
			myBeaconLight.tick(dt);
		}
	}

	private void handlePoiStop() {
		Actor2dEvent event = new Actor2dEvent(EVENT_POI_STOP, this);
		onPoiStop.dispatch(event);
	}

	private static float getDistance(Car a, Car b) {
		// Bumper gap from a to b: centre positions ordered by a's direction minus half of each
		// width. Centres 500 and 300 with widths 100 and 80 give 200 - 90 = 110.
		float d = (a.getDirection() == 2) ? a.getScreenX() - b.getScreenX() : b.getScreenX() - a.getScreenX();
		d = d - a.getBoundsWidth() / 2 - b.getBoundsWidth() / 2;
		return d;
	}

	@Override
	protected void updateLight() {
		//noinspection SpellCheckingInspection
		super.updateLight();
		DisplayObjectContainer container = getContainer();

		DisplayObject cabinMc = container.getChildByName("cabin");
		if (cabinMc != null) {
			doUpdateCabinLight(cabinMc);
		}
		//noinspection SpellCheckingInspection
		DisplayObject flasherMc = container.getChildByName("flasher");
		if (flasherMc != null && flasherMc.isVisible()) {
			DisplayObject body = null, lamp = null;
			if (flasherMc instanceof DisplayObjectContainer) {
				DisplayObjectContainer c = (DisplayObjectContainer)flasherMc;
				//noinspection SpellCheckingInspection
				body = c.getChildByName("body");
				lamp = c.getChildByName("lamp");
			}
			DisplayObject target = body != null ? body : flasherMc;
			if (target != null) {
				target.setColorTransform(myLight);
			}
			if (lamp != null) {
				lamp.setColorTransform(myAirLight);
			}
		}
		if (myBeaconLight != null) updateBeaconLight();
	}

	protected void doUpdateCabinLight(DisplayObject cabinMc) {
		cabinMc.setColorTransform(myAirLight);
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	protected void onTap(RsMotionEvent event) {
		super.onTap(event);

		if (myState == 1) {

			myIsStopRequested = true;
			myRequestedStopDelayMs = (long)RandomUtil.range(MANUAL_STOP_RANGE);
		}

		if (myState == 2 || myState == 0) {
			start();
		}
	}

	/**
	 * Returns the nearest same-direction car on the street ahead, meaning greater x when the
	 * direction is 2 and not greater otherwise, or null.
	 */
	private Car findPreviousCar() {
		float minD = Float.MAX_VALUE;
		Car result = null;
		ArrayList<Actor2d> actors = myLane.street.getActors();
		for (Actor2d a : actors) {
			if (!(a instanceof Car) || this == a) continue;
			Car car = (Car)a;
			if (getDirection() != car.getDirection()) continue;

			if ((car.getX() > getX()) != (getDirection() == 2)) continue;
			float d = Math.abs(car.getX() - getX());
			if (result == null || (d < minD)) {
				minD = d;
				result = (Car)a;
			}
		}
		return result;
	}

	@Override
	protected float doFindVacantX(float voidX) {
		// Insertion keeps same-direction cars ordered by x, descending for direction 2 and
		// ascending otherwise; later checks use the x already shifted by earlier cars.
		myTempCars.clear();
		ArrayList<Actor2d> actors = myLane.street.getActors();
		for (Actor2d a : actors) {
			if (!(a instanceof Car) || this == a) continue;
			Car car = (Car)a;
			if (getDirection() != car.getDirection()) continue;
			int n = myTempCars.size();
			int i = 0;
			for (; i < n; i++) {
				Car c = myTempCars.get(i);
				if ((car.getX() > c.getX()) == (car.getDirection() == 2)) {
					break;
				}
			}
			myTempCars.add(i, car);
		}

		float x = voidX;
		float sign = RsDirection.getSign(getDirection());
		int n = myTempCars.size();
		boolean blocked;
		for (int i = 0; i < n; i++) {
			Car car = myTempCars.get(i);
			// The car overlaps x including the safe distance, so move x behind it
			blocked = !((car.getX() - x) * sign - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + mySafeDriveDistance) > 0) &&
					!((x - car.getX()) * sign - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + car.mySafeDriveDistance) > 0) ;
			if (blocked) {
				x = car.getX() - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + mySafeDriveDistance) * sign;
			}
		}

		return x;
	}

	public void setPoi(StreetLocation poi) {
		float vs = myLandscape.getVectorScale();
		myPoi = null;
		myPoiX = Float.NaN;
		if (poi != null) {
			float sign = getDirectionSign();
			// A point is accepted only if it lies more than 50 scaled units ahead: at screen x
			// 100, sign +1 and scale 1, 140 is dropped and 200 kept.
			float d = vs * 50 * sign + getScreenX();
			if ((poi.x - d) * sign > 0) {
				myPoi = poi;
				myPoiX = poi.x;
			}
		}
	}

	@Override
	public void start() {
		super.start();
		// Only one leader is followed at a time, and doDispose drops the last subscription.
		if (myPreviousCar != null) {
			myPreviousCar.onStart.remove(onPreviousCarStart);
		}

		myPreviousCar = findPreviousCar();

		if (myPreviousCar != null) {
			myPreviousCar.onStart.add(onPreviousCarStart);
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private EventListener onPreviousCarStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myState == 2) {
				// 20% of restarts follow the leader on the next tick, the rest wait 0-2000, and 1%
				// of those wait 5000-15000.
				if (Math.random() < 0.2) {
					myStartDelayMs = 0;
				} else {
					myStartDelayMs = (long)(Math.random() * 2000);
					if (Math.random() < 0.01) {
						myStartDelayMs = (long)((5 + 10.0 * Math.random()) * 1000);
					}

				}
			}
		}
	};

	public Signal onPoiStop = new Signal();

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	protected void stop() {
		// A stop clears any pending manual stop and restart delay, so the car stays put until a
		// new delay is set.
		myIsStopRequested = false;
		myStartDelayMs = -1;
		super.stop();
	}

	public void setBeaconOn(boolean v) {
		if (myIsBeaconOn != v) {
			myIsBeaconOn = v;
			updateBeaconVisibility();
		}
	}

	protected void updateBeaconVisibility() {
		if (myBeaconLight != null) {
			myBeaconLight.setVisible(myIsBeaconOn);
			if (myIsBeaconOn) {
				updateBeaconLight();
			}
		}
	}

	protected void updateBeaconLight() {
		if (myBeaconLight != null) {
			// The beacon copies the air light transform, so it darkens and brightens with the
			// scene.
			CtvUtil.copy(myAirLight, myBeaconLight.ctv);
			myBeaconLight.ctvUpdated();
		}
	}

	private StreetLocation myPoi;
	private Car myPreviousCar;

	@SuppressWarnings("SpellCheckingInspection")
	private boolean myIsStopRequested = false;
	@SuppressWarnings("SpellCheckingInspection")
	private long myStartDelayMs = -1;
	@SuppressWarnings("SpellCheckingInspection")
	private long myRequestedStopDelayMs = -1;
	private float myPoiX = Float.NaN;
	private long myPreviousCarStopHonkToleranceMs = -1;

	@SuppressWarnings("SpellCheckingInspection")
	private float mySafeStopDistance = 0;
	private float mySafeDriveDistance = 0;
	private ArrayList<Car> myTempCars = new ArrayList<>();
	private boolean myIsBeaconOn = false;
	protected BeaconLight myBeaconLight;

	public final static float TOWN_CAR_IDENTITY_SCALE = 0.85f;
	private static final float DEFAULT_ACCELERATION = 0.0001f;

	public static final int BLUE_FLASHER_COLOR = 0x70A6FF;

	@SuppressWarnings("SpellCheckingInspection")
	private static final Range DEFAULT_SPEED_RANGE = new Range(0.08f, 0.15f);
	@SuppressWarnings("SpellCheckingInspection")
	private static final Range MANUAL_STOP_RANGE = new Range(60 * 1000, 90 * 1000);

	public static final String EVENT_POI_STOP = "poiStop";
}
