/*
 * Interactive house door that shows its day or night artwork according to the room light, recolors
 * the door parts, and animates them open or closed with SlidingDoor controllers. It can also host
 * actors drawn inside the doorway. The constructor subscribes to the room's light switch. attach
 * must run before setOpened, because it sets myHostMc and selects the current artwork; detach
 * disposes hosted actors and stops reacting to light switches. A tap toggles the opened state
 * unless the door is busy and plays a panned open or close sound.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.sound.RsSoundPool;

import yo.lib.stage.landscape.LandscapeActor;

public class Door extends RoomChild {
	
	public Point enterScreenPoint = null;
	public int enterRadius = 0;
	public String openSoundName;
	public String closeSoundName;
	
	private DisplayObjectContainer myHostMc;
	private DisplayObjectContainer myCurrentMc;
	private boolean myIsOpened = false;
	private boolean myIsBusy = false;
	private boolean myIsAttached = false;
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	private TapListener myTapListener = new TapListener();
	private Rectangle myHitArea;

	/**
	 * Light switches that happen before attach are ignored, since myHostMc is only set there.
	 */
	private EventListener onRoomLightSwitch = new EventListener() {
		public void onEvent (Event e) {
			if (!myIsAttached) {
				return;
			}
			reflectRoomLight();
			doUpdateLight();
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(RsMotionEvent event) {
			// While busy, taps change nothing.
			if (myIsBusy) {
				return;
			}
			boolean value = !myIsOpened;
			setOpened(value);
			makeTapSound(value);
		}
	};

	private SlidingDoor myController;
	private SlidingDoor myLeftController;
	
	/**
	 * door_left gets its own controller with pivot axis 1; the main controller drives door_right
	 * or a single door.
	 */
	public Door (Room room) {
		super(room);
		myController = new SlidingDoor();
		myLeftController = new SlidingDoor();
		myLeftController.setPivotAxis(1);
		myRoom.light.onSwitch.add(onRoomLightSwitch);
	}
	
	@Override
	public void dispose () {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		if (myController != null) {
			myController.dispose();
			myController = null;
		}
		if (myLeftController != null) {
			myLeftController.dispose();
			myLeftController = null;
		}
		super.dispose();
	}

	public void attach () {
		myIsAttached = true;
		myHostMc = myRoom.getHouse().getMc();
		reflectRoomLight();
	}

	/**
	 * Ignore all events. Dispose if possible.
	 */
	public void detach () {
		// Each pass takes the last actor, so removeActor shrinking the list never skips one; the
		// size is read once before the loop.
		myIsAttached = false;
		
		int size = myActors.size();
		for (int i = 0; i < size; i++) {
			LandscapeActor a = myActors.get(myActors.size() - 1);
			if (a.isDisposed()) {
				D.severe("Door.dispose(), actor is disposed, actor=" + a);
			}
			removeActor(a);
			a.dispose();
		}
		
		if (myCurrentMc != null) {
			myTapListener.remove();
		}
		myCurrentMc = null;
	}
	
	public boolean isAttached () {
		return myIsAttached;
	}
	
	protected void doPlay (boolean value) {
		if (myController != null) {
			myController.setPlay(value);
		}
	}

	/**
	 * isDark follows light.on, so with the light on the door_night art is shown when it exists.
	 * Without door_night, door_day is used either way.
	 */
	private void reflectRoomLight () {
		boolean isDark = myRoom.light.on;
		DisplayObjectContainer d1 = (DisplayObjectContainer)myHostMc.getChildByName("door_day");
		DisplayObjectContainer d2 = (DisplayObjectContainer)myHostMc.getChildByName("door_night");
		DisplayObjectContainer d;
		if (d2 != null) {
			d1.setVisible(!isDark);
			d2.setVisible(isDark);
			d = isDark ? d2 : d1;
		} else {
			d = d1;
		}
		setCurrentMc(d);
	}

	/**
	 * door, door_left and door_right may each be a Sprite, tinted directly, or a container holding
	 * body and an optional glass part. Glass and back use the air transform when the light is on.
	 * A door_left without a body logs and returns, so door_right, frame and back are not
	 * recolored.
	 */
	@Override
	protected void doUpdateLight () {
		boolean isDark = myRoom.light.on;
		DisplayObjectContainer d1 = (DisplayObjectContainer)myHostMc.getChildByName("door_day");
		DisplayObjectContainer d2 = (DisplayObjectContainer)myHostMc.getChildByName("door_night");
		DisplayObjectContainer doorContainer = (myRoom.light.on && d2 != null) ? d2 : d1;
		DisplayObject door = doorContainer.getChildByName("door");
		DisplayObject doorLeft = doorContainer.getChildByName("door_left");
		DisplayObject doorRight = doorContainer.getChildByName("door_right");
		DisplayObject back = doorContainer.getChildByName("back");
		DisplayObject realDoor;
		DisplayObject glass = null;
		
		if (door != null) {
			if (door instanceof Sprite) {
				realDoor = door;
			} else {
				DisplayObjectContainer doorC = (DisplayObjectContainer)door;
				realDoor = doorC.getChildByName("body");
				if (realDoor != null) {
					glass = doorC.getChildByName("glass");
				}
			}
			if (realDoor != null) {
				realDoor.setColorTransform(myCt);
			}
			if (glass != null) {
				glass.setColorTransform(myRoom.light.on ? myAirCt : myCt);
			}
		}
		
		if (doorLeft != null) {
			if (doorLeft instanceof Sprite) {
				realDoor = doorLeft;
				glass = null;
			} else {
				DisplayObjectContainer doorC = (DisplayObjectContainer)doorLeft;
				realDoor = doorC.getChildByName("body");
				if (realDoor != null) {
					glass = doorC.getChildByName("glass");
				}
			}
			if (realDoor == null) {
			    D.severe("Door, body is null");
                return;
            }
			realDoor.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(myRoom.light.on ? myAirCt : myCt);
			}
		}
			
		if (doorRight != null) {
			if (doorRight instanceof Sprite) {
				realDoor = doorRight;
				glass = null;
			} else {
				DisplayObjectContainer doorC = (DisplayObjectContainer) doorRight;
				realDoor = doorC.getChildByName("body");
				if (realDoor != null) {
					glass = doorC.getChildByName("glass");
				}
			}
			if (realDoor != null) {
				realDoor.setColorTransform(myCt);
			}
			if (glass != null) {
				glass.setColorTransform(myRoom.light.on ? myAirCt : myCt);
			}
		}
		
		DisplayObject frame = doorContainer.getChildByName("frame");
		if (frame != null) {
			frame.setColorTransform(myCt);
		}
		if (back == null) {
			D.severe("back is null");
		} else {			
			back.setColorTransform(myRoom.light.on ? myAirCt : myCt);
		}
	}

	/**
	 * Moves the tap listener and interactivity to the new artwork and reapplies the open state
	 * through updateDoors. The hit area is sized only once, from the host container.
	 */
	private void setCurrentMc (DisplayObjectContainer value) {
		if (myCurrentMc == value) {
			return;
		}
		if (myCurrentMc != null) {
			myTapListener.remove();
			myCurrentMc.setInteractive(false);
		}
		myCurrentMc = value;
		if (myHitArea == null) {
			Point size = new Point();
			DisplayUtil.findSize(myHostMc, size);
			myHitArea = new Rectangle(0, 0, size.x, size.y);
		}
		value.setInteractive(true);
		myTapListener.add(value, onTap);

		updateDoors();
	}
	
	public void setBusy (boolean value) {
		if (myIsBusy == value) {
			return;
		}
		myIsBusy = value;
	}
	
	/**
	 * Disposed doors ignore the call, an unattached door throws, and only a change of state drives
	 * the controllers.
	 */
	public void setOpened (boolean value) {
		if (myIsDisposed) {
			return;
		}
		if (!myIsAttached) {
			throw new RuntimeException("Door is not attached");
		}
		if (myIsOpened == value) {
			return;
		}
		myIsOpened = value;
		updateDoors();
	}

	public boolean isOpened () {
		return myIsOpened;
	}
	
	/**
	 * A single "door" child is driven by the main controller when door_right is absent.
	 */
	private void updateDoors () {
		DisplayObject door = myCurrentMc.getChildByName("door");
		DisplayObject doorLeft = myCurrentMc.getChildByName("door_left");
		DisplayObject doorRight = myCurrentMc.getChildByName("door_right");
		if (doorRight == null) {
			doorRight = door;
		}
		if (doorRight != null) {
			myController.setDob(doorRight);
			if (myIsOpened) {
				myController.open();
			} else {
				myController.close();
			}
		}
		if (doorLeft != null) {
			myLeftController.setDob(doorLeft);
			if (myIsOpened) {
				myLeftController.open();
			} else {
				myLeftController.close();
			}
		}
	}
	
	/**
	 * Door container.
	 */
	public DisplayObjectContainer getHostMc () {
		return myHostMc;
	}
	
	public DisplayObjectContainer getCurrentMc () {
		return myCurrentMc;
	}
	
	public SlidingDoor getController () {
		return myController;
	}
	
	/**
	 * Pan maps enterScreenPoint.x across the landscape width, so 0 gives -1 and the full width
	 * gives 1; the volume is fixed at 0.4.
	 */
	private void makeTapSound (boolean isOpening) {
		RsSoundPool pool = myRoom.getHouse().getLandscape().getYoStage().getSoundPool();
		if (pool != null) {
			String soundName = isOpening ? openSoundName : closeSoundName;
			
			RsSoundPool.Sound sound = pool.requestSound("yolib/" + soundName);
			sound.pan = enterScreenPoint.x / myRoom.getHouse().getLandscape().getWidth() * 2 - 1;
			sound.pan = Math.min(1, Math.max(-1, sound.pan));
			sound.volume = 0.4f;
			sound.volume = Math.min(1, Math.max(0, sound.volume));
			sound.start();
		}
	}
	
	/**
	 * Actors are placed just above the "back" child. If back is missing, indexOf yields -1, so the
	 * index becomes 0 and the actor goes to the bottom.
	 */
	public void addActor (LandscapeActor actor) {
		int index = myCurrentMc.children.indexOf(myCurrentMc.getChildByName("back")) + 1;
		myCurrentMc.addChildAt(actor, index);
		myActors.add(actor);
	}
	
	/**
	 * The actor must still have a parent, because it is detached through actor.parent.
	 */
	public void removeActor (LandscapeActor actor) {
		actor.parent.removeChild(actor);
		myActors.remove(actor);
	}

}
