package yo.lib.town.man;

import dragonBones.Armature;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Point;

import yo.lib.town.house.Door;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;

/**
 * walk to the doorway and in, but disappear from the list of actors to streetLife
 * and spawn again outside
 */
public class DoorwayScript extends ManScript {
	public static final int WALK = 2;
	public static final int ENTERING = 3;
	public static final int ENTERED = 4;
	public static final int IDLE_EXIT = 5;
	public static final int EXITED = 6;

	/**
	 * 0 until doStart; then WALK, ENTERING, ENTERED when going in, or IDLE_EXIT, WALK, EXITED when
	 * coming out.
	 */
	private int myState = 0;

	private Door myDoor;

	private Armature myArmature;

	private ManVerticalWalkScript myWalkScript;

	private float myEnteringTimer = 0;

	private float myExitingTimer = 0;

	private yo.lib.town.street.DoorwayLocation myDoorway;

	/**
	 * 2.5D z-coordinate in streetLife for plausible exit location
	 */
	public float z2 = Float.NaN;
	
	/**
	 * z of the door's enter point, set in doStart when entering; the man is planted at z1 + 2.
	 */
	public float z1 = Float.NaN;
	
	private Point myTempPoint = new Point();

	public DoorwayScript(Man man, yo.lib.town.street.DoorwayLocation doorway) {
		super(man);

		myDoorway = doorway;
		myDoor = myDoorway.door;
	}

	@Override
	protected void doStart() {
		if (myDoorway.isBusy()) {
			D.severe("DoorwayScript.doStart(), the door is busy");
		}
		if (!myDoor.isAttached())
			throw new RuntimeException("door is not attached, "
					+ "man.disposed=" + myMan.isDisposed()
					+ ", house.attached=" + myDoor.getHouse().isAttached()
					);

		// Held until a normal finish; CarRideToDoorScript waits while this is set.
		myDoorway.setBusy(true);

		myMan.setBigThreat(true);
		myDoor.setOpened(true);


		myMan.getBody().setAnimationName("walk");

		// Direction 3 walks in, direction 4 comes out, so the direction must be set before start.
		if (myMan.getDirection() == 3) {

			myMan.setOutside(true);
			
			z1 = myMan.projector.getZForScreenY(myDoor.enterScreenPoint.y);

			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			myWalkScript = script;
			
			script.checkTargetOnTick = true;

			script.setTargetX(myMan.getX());
			script.setTargetZ(myMan.projector.getZForScreenY(myDoor.enterScreenPoint.y));

			myState = WALK;
			script.onFinishSignal.add(onWalkFinish);
			runSubScript(script);
		}

		if (myMan.getDirection() == 4) {

			// man exits the house
			myArmature = myMan.getBody().selectArmature("Front");

			myExitingTimer = 0;
			myState = IDLE_EXIT;

			// make sure it is not dragged around by his owner
			myMan.setOutside(false);

			// stop alltogether
			myMan.getBody().stopAnimation();
			myMan.getBody().setPlay(false);
		}

		myMan.updateZSpeed();
	}

	@Override
	protected void doFinish() {
	
		if (!myDoorway.isBusy()) {
			D.severe("DoorwayScript.doStart(), the door is NOT busy");
		}
		
		
		if (!myIsCancelled) {
			myDoorway.setBusy(false);
			myMan.setBigThreat(false);

			// make sure to close the door
			if (myDoor.isOpened() && myMan.isDisposed()) {
				myDoor.setOpened(false);
			}

			if (myState == ENTERED)
				myMan.exited();
		}

	}

	@Override
	protected void doTick(float dt) {

		// Ticks are skipped while the door is disposed, so the script waits and does not finish by
		// itself.
		if (myDoor.isDisposed()) {
			D.severe("DoorwayScript.doTick(), the door is already disposed");
			return;
		}

		if (myState == ENTERING) {
			myEnteringTimer += dt;
			// 2 s inside the door before the man is removed; doFinish then calls exited().
			if (myEnteringTimer > 2000) {
				myState = ENTERED;

				myDoor.removeActor(myMan);
				finish();
			}
		}

		if (myState == IDLE_EXIT) {
			myExitingTimer += dt;
			// 100 ms still inside the door before moving out to the street.
			if (myExitingTimer > 100)
			{
				// put OUT TO THE STREET
				myState = WALK;

				myMan.setOutside(true);

				Point p = myTempPoint;
				
				// get global position relative to parent
				p.x = myMan.getX();
				p.y = myMan.getY();
				// Converting through global coordinates keeps the man at the same screen spot when
				// reparented to StreetLife.
				Point globalPoint = DisplayUtil.localToGlobal(myMan.parent, p);

				// from global position get coordinate relative to StreetLife content 
				p =  DisplayUtil.globalToLocal(myMan.getStreetLife().getContentDob(), globalPoint);

				myDoor.removeActor(myMan);

				myMan.getStreetLife().addActor(myMan);
				myMan.setScreenX(p.x);
				myMan.setY(0);
				myMan.setZ(myMan.projector.getZForScreenY(p.y));


				myMan.setDirection(4);

				ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
				myWalkScript = script;

				script.checkTargetOnTick = true;
				
				script.setTargetX(myMan.getX());
				script.setTargetZ(z2);

				script.onFinishSignal.add(onWalkFinish);
				runSubScript(script);


			}
		}

	}

	@Override
	protected void doPlay(boolean play) {

		if (myMan.isDisposed()) {
			return;
		}

		// The body animates only while walking or entering; idle exit and finished states stay
		// still.
		myMan.getBody().setPlay(
				(play && (myState == WALK || myState == ENTERING)));
	}

	public int getState() {
		return myState;
	}

	private EventListener onWalkFinish = new EventListener() {

		@Override
		public void onEvent(Event event_) {

			myWalkScript.onFinishSignal.remove(onWalkFinish);
			// A cancelled walk leaves the state unchanged and does not finish this script by
			// itself.
			if (!myWalkScript.isCancelled()) {
				if (myMan.getDirection() == 3) {

					// plant him at the doorway
					myMan.setZ(z1 + 2);
					myState = ENTERING;

					// allow dragging by mother
					myMan.setOutside(false);
					myEnteringTimer = 0;

					// compute position relative to door content DoB to
					// be able reparent man 
					Point popGlobal = myTempPoint;
					// The position is converted to the door's movie clip so the man keeps his
					// screen spot inside the door.
					Point popLocal = DisplayUtil.localToGlobal(getActor(), popGlobal);
					Point doorLocal =  DisplayUtil.globalToLocal(myDoor.getCurrentMc(), popLocal);
					
					getActor().setDobX(doorLocal.x);
					getActor().setDobY(doorLocal.y);
					

					// move man from streetLife to door
					StreetLife sl = myMan.getStreetLife();
					if (sl.isChild(myMan))
						sl.removeActor(myMan);
					myDoor.addActor(myMan);

					myDoor.setOpened(false);

				} else {
					// finally, at the side of street
					myMan.setZ(z2);

					myState = EXITED;

					// outside and go
					myMan.getBody().stopAnimation();
					myMan.setOutside(true);
					myDoor.setOpened(false);

					finish();
				}

			}

		}
	};

	/**
	 * @return the door
	 */
	public Door getDoor() {
		return myDoor;
	}
}
