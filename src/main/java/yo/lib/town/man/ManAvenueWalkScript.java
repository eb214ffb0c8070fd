/*
 * Walks a man along an avenue in z, moving x linearly from its start toward a target x as z
 * advances, and finishes once z passes myTargetZ. Each tick in the WALK state moves z by zSpeed
 * but never past the nearest same-direction man ahead. Before each car street it checks for
 * vehicles and may switch to WAIT_VEHICLE, retrying every 500 ms. Sibling sync runs at start and
 * whenever the avenue adds or removes an actor. The target is checked either every tick or at the
 * end of each animation loop, depending on checkTargetOnTick; setTargetZ must be called before the
 * script runs.
 */
package yo.lib.town.man;

import dragonBones.Armature;

import java.util.List;

import rs.lib.D;
import rs.lib.RsDirection;
import rs.lib.actor.Actor2d;
import rs.lib.event.EventListener;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.StreetLocation;

public class ManAvenueWalkScript extends ManScript {
	private static final int WALK = 1;
	private static final int WAIT_VEHICLE = 2;

	private Avenue myAvenue;
	/**
	 * When true, doTick checks the target every tick; otherwise only onStep does, at each
	 * completed animation loop.
	 */
	public boolean checkTargetOnTick;
	private int myState;
	private float myStartZ;
	private float myTargetZ;
	private float myStartX;
	private float myTargetX;
	/**
	 * Countdown in ms for WAIT_VEHICLE; -1 means no wait is pending.
	 */
	private long myWaitVehicleTimer;
	/**
	 * Lowest speed among same-direction men ahead that are slower than this man's preferred speed;
	 * -1 means there is none.
	 */
	private float myBlockingSpeed;
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			myMan.controlPoint();
			// controlPoint may end the script, so onStep runs only while it is still running.
			if(!myIsRunning) return;
			onStep();
			if(!myIsRunning) return;
		}
	};

	private EventListener onActorAdded = new EventListener() {

		@Override
		public void onEvent(rs.lib.event.Event e) {
			synchToSiblings();
		}
	};
	
	private EventListener onActorRemoved = new EventListener() {

		@Override
		public void onEvent(rs.lib.event.Event e) {
			synchToSiblings();
		}
	};
	private Armature myArmature;
	/**
	 * myNextVehicleStreetZ stays NaN when no street lies ahead; the crossing check then finds NaN,
	 * fails d <= 0 and does nothing.
	 */
	private CarStreet myNextVehicleStreet;
	private float myNextVehicleStreetZ;
	
	/**
	 * NaN marks positions not yet known; doStart fills the start values and sets target x to start
	 * x if none was given.
	 */
	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		myAvenue = avenue;
		myState = WALK;
		myStartZ = Float.NaN;
		myTargetZ = Float.NaN;
		myStartX = Float.NaN;
		myTargetX = Float.NaN;
		myWaitVehicleTimer = -1;
		myBlockingSpeed = -1;
		checkTargetOnTick = false;
		
	}
	
	@Override
	protected void doStart() {
		myMan.setPreviousMan(null);
		// Direction 3 uses the "Back" armature and every other direction uses "Front".
		String armatureName = myMan.getDirection() == 3 ? ManBody.ARMATURE_NAMES[2] : ManBody.ARMATURE_NAMES[1];
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(armatureName);
		myStartX = myMan.getX();
		if(Float.isNaN(myTargetX)) myTargetX = myStartX;
		myStartZ = myMan.getZ();
		// The sibling sync sets speed and zSpeed before the first tick uses them.
		synchToSiblings();
		updateNextVehicleStreet();
		
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);

		myArmature.addEventListener("loopComplete", onLoopComplete);	
		myAvenue.onActorAdded.add(onActorAdded);
		myAvenue.onActorRemoved.add(onActorRemoved);
		
	}

	@Override
	protected void doFinish() {
		myMan.setPreviousMan(null);
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		myAvenue.onActorAdded.remove(onActorAdded);
		myAvenue.onActorRemoved.remove(onActorRemoved);
	}
	
	private void onStep() {
		if(myState == WALK) {
			// With checkTargetOnTick set, doTick already checks the target, so it is skipped here.
			if(checkTargetOnTick) return;
			checkTargetZ();
		}
	}
	
	private void checkTargetZ() {
		if(Float.isNaN(myTargetZ)) {
			D.severe("myTargetZ is Float.NaN"); 
			return;
		}
		
		// For direction 4 the target counts as reached once z drops below myTargetZ; for any other
		// direction, once z exceeds it. Example: target 100, z 101 and direction 3 gives z clamped
		// to 100, then finish.
		if(myMan.getDirection() == 4) {
			if(myMan.getZ() >= myTargetZ) return;
		} else {
			if(myMan.getZ() <= myTargetZ) return;
		}

		myMan.setZ(myTargetZ);
		finish();
	}

	@Override
	protected void doTick(float dt) {
		if(myState == WALK) {
			float z = myMan.getZ() + myMan.zSpeed * dt;
			Man prevMan = myMan.getPreviousMan();
			// Direction 3 moves toward larger z and may not pass the man ahead; other directions
			// move toward smaller z and must stay above him.
			boolean move = prevMan == null || (z > prevMan.getZ()) != (myMan.getDirection() == 3);
			if(move) {
				myMan.setZ(z);
			}
			// The crossing check uses the current z whether or not the step was taken.
			checkNextVehicleStreetCrossing();
			
			// Example: start z 0, target z 200, z 50 gives 0.25, so x sits a quarter of the way
			// from myStartX to myTargetX.
			float percentReady = (myMan.getZ() - myStartZ) / (myTargetZ - myStartZ);
			myMan.setX(myStartX + percentReady * (myTargetX - myStartX));
			float securityDistanceZ = myMan.getLandscape().getVectorScale() * 30;
			List<StreetLocation> pois = myAvenue.pois;
			if(pois != null) {
				boolean bigThreat = false;
				int n = pois.size();
				for(int i = 0; i < n; i++) {
					StreetLocation poi = pois.get(i);
					// Set when any big-threat poi lies within the scaled distance of the proposed
					// z, even if the man was held back.
					bigThreat = bigThreat || (poi.bigThreat && Math.abs(z - poi.z) < securityDistanceZ);
				}
				myMan.setBigThreat(bigThreat);
			}
			if(checkTargetOnTick) checkTargetZ();
		} else if(myState == WAIT_VEHICLE) {
			// Compound assignment truncates to long: 500 minus 16.7 leaves 483.
			myWaitVehicleTimer -= dt;
			if(myWaitVehicleTimer < 0) {
				onWaitVehicleTimerFinish();
			}
		}
	}
	
	/**
	 * Picks the nearest same-direction man strictly ahead and the slowest of those slower than
	 * this man's preferred speed. Ahead means larger z for direction 3 and smaller z otherwise.
	 */
	private void synchToSiblings() {
		myBlockingSpeed = -1;
		Man prevMan = null;
		int n = myAvenue.getActors().size();
		for(int i = 0; i < n; i++) {
			Man man = (Man)myAvenue.getActors().get(i);
			if(myMan == man) continue;
			if(myMan.getDirection() != man.getDirection()) continue;
			if(man.getZ() == myMan.getZ() || (man.getZ() > myMan.getZ()) != (myMan.getDirection() == 3)) continue;
			if(man.getSpeed() < myMan.getPreferredSpeed()) {
				if(myBlockingSpeed == -1 || man.getSpeed() < myBlockingSpeed) {
					myBlockingSpeed = man.getSpeed();
				}
			}
			if(prevMan == null || (man.getZ() < prevMan.getZ()) == (man.getDirection() == 3)) {
				prevMan = man;
			}
		}
		if(myMan == prevMan) {
			D.severe("same man");
		}
		if(prevMan != null) {
			// If the man ahead already has myMan in his previous-man chain, as reported by
			// findInPreviousMen, the link is dropped so the chain cannot loop.
			if(prevMan.findInPreviousMen(myMan, 0)) {
				D.severe("myMan prev loop, myMan.z=" + myMan.getZ() + ", prev.z=" + prevMan.getZ());
				prevMan = null;
			}
		}
		myMan.setPreviousMan(prevMan);
		updateSpeed();
	}
	
	private void updateSpeed() {
		myMan.setSpeed(myMan.getPreferredSpeed());
		if(myBlockingSpeed != -1) {
			myMan.setSpeed(myBlockingSpeed);
		}
		// zSpeed is rederived after the speed changes; doTick moves z by it.
		myMan.updateZSpeed();		
	}
	
	private void onWaitVehicleTimerFinish() {
		// After the reset the crossing check runs again; a vehicle that still arrives first sets
		// the timer back to 500.
		myWaitVehicleTimer = -1;
		if(myWaitVehicleTimer == -1) {
			checkNextVehicleStreetCrossing();
		}
	}
	
	private void enterState(int state) {
		if(myState != state) {
			myState = state;
			updateTrackPlay();
		}
	}
	
	@Override
	protected void doPlay(boolean play) {
		if(myMan.isDisposed()) return;
		updateTrackPlay();
	}
	
	private void updateTrackPlay() {
		if(myMan.getBody() == null) throw new RuntimeException();
		// The body animation stops while waiting for a vehicle and otherwise follows myIsPlay.
		myMan.getBody().setPlay(myIsPlay && myState != WAIT_VEHICLE);		
	}
	
	public void setTargetZ(float targetZ) {
		myTargetZ = targetZ;
	}
	
	public void setTargetX(float targetX) {
		myTargetX = targetX;
	}
	
	/**
	 * Chooses the nearest car street at the avenue's intersections that the man has not yet
	 * reached, ignoring the one just crossed. Its trigger z is 4 past z1, or 4 before z2 for
	 * direction 3. Example: direction 3, man at z 10, z2 50 gives trigger 46 and distance 36.
	 */
	private void updateNextVehicleStreet() {
		float minDistance = Float.NaN;
		CarStreet prevStreet = myNextVehicleStreet;
		myNextVehicleStreet = null;
		myNextVehicleStreetZ = Float.NaN;
		for(int i = 0, n = myAvenue.intersections.size(); i < n; i++) {
			Intersection intersection = myAvenue.intersections.get(i);
			if(!(intersection.street instanceof CarStreet)) continue;
			CarStreet street = (CarStreet)intersection.street;
			if(prevStreet == street) continue;//skip the street that was just handled
			float vehicleZ = street.z1 + 4;
			float distance = myActor.getZ() - vehicleZ;
			if(myMan.getDirection() == 3) {
				vehicleZ = street.z2 - 4; 
				distance = vehicleZ - myActor.getZ();
			}
			if(distance >= 0 && (Float.isNaN(minDistance) || distance < minDistance)) {
				minDistance = distance;
				myNextVehicleStreet = street;
				myNextVehicleStreetZ = vehicleZ;
			} 
		}
	}
	
	private void checkNextVehicleStreetCrossing() {
		float s = RsDirection.getSign(myMan.getDirection());
		// The vehicle check runs once d is zero or less, while the man is still walking.
		float d = s * (myMan.getZ() - myNextVehicleStreetZ);
		if(!(d <= 0)) return;
		checkDangerVehicle();
	}
	
	private void checkDangerVehicle() {
		Vehicle v = findClosestDangerVehicle(myNextVehicleStreet);
		if(v != null) {
			// The crossing length is the street's z span plus 5 metres. If the vehicle's front
			// needs less time to reach the man's x than the man needs to cross, he waits. Example:
			// d 100 at zSpeed 2 gives 50; distance 60 at xSpeed 3 gives 20, so he waits.
			float d = Math.abs(myNextVehicleStreet.z1 - myNextVehicleStreet.z2) + myMan.getLandscape().pixelsPerMeter * 5;
			float s = RsDirection.getSign(v.getDirection());
			float dangerDistance = s * (myMan.getX() - (v.getX() + s*v.getBoundsWidth()/2));
			float atm = Math.abs(d/myMan.zSpeed);
			float dtm = Math.abs(dangerDistance/v.xSpeed);
			if(dtm < atm) {
				enterState(WAIT_VEHICLE);
				myWaitVehicleTimer = 500;
				return;
			}
		}
		crossStreet();
	}

	private void crossStreet() {
		enterState(WALK);
		// Looking up the next street excludes this one, so it cannot trigger again.
		updateNextVehicleStreet();
	}
	
	/**
	 * For each vehicle, d is the distance from its front edge to the man's x along its direction;
	 * the nearest one with d >= 0 wins. A vehicle whose front has passed but whose rear has not is
	 * straddling the man's x and is returned at once. Vehicles fully past are ignored.
	 */
	private Vehicle findClosestDangerVehicle(CarStreet prevStreet) {
		Vehicle outVehicle = null;
		float minDistance = Float.MAX_VALUE;
		for(int i = 0, n = prevStreet.getActors().size(); i < n; i++) {
			Actor2d actor = prevStreet.getActors().get(i);
			if(!(actor instanceof Vehicle)) continue;
			Vehicle v = (Vehicle)actor;
			float s = RsDirection.getSign(v.getDirection());
			float d = (myActor.getX() - (v.getX() + s*v.getBoundsWidth()/2))*s;
			if(d >= 0) {
				if(d < minDistance) {
					minDistance = d;
					outVehicle = v;
				}
			} else {
				float dd = (myActor.getX() - (v.getX() - s*v.getBoundsWidth()/2))*s;
				if(dd > 0) return v;
			}
		}
		return outVehicle;
	}
}
