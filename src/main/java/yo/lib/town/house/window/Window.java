/*
 * Ties one named window of a house's display tree to its room's light. attach looks up the
 * window's day and night clips by name, places an optional WindowBox over the night clip,
 * subscribes to the light's switch event and syncs visibility. While the house luminance is at
 * most 0.7, tapping a window clip toggles the room light unless the box handles the tap, and plays
 * a switch sound panned by the window's position. detach undoes the subscription and tap
 * listeners, and dispose also disposes the box.
 */
package yo.lib.town.house.window;

import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomChild;

public class Window extends RoomChild {
	/**
	 * Requested from the sound pool with a "yolib/" prefix.
	 */
	private static String lightSwitchSoundName = "light_switch_1";

	public float distanceScale = 1;
	private DisplayObjectContainer myDayMc;
	private DisplayObjectContainer myNightBackMc;
	private DisplayObjectContainer myNightFrontMc;
	private DisplayObjectContainer myNightHostBackMc;
	/**
	 * Records whether tap listeners are registered, so setTouchListener never adds or removes them
	 * twice.
	 */
	private boolean myIsTouchListened = false;

	private WindowBox myBox;
	/**
	 * Reused by makeTapSound for each position conversion.
	 */
	private Point myTempPoint = new Point();
	private TapListener myDayTapListener = new TapListener();
	private TapListener myNightFrontTapListener = new TapListener();
	private TapListener myNightBackTapListener = new TapListener();
	private String myName;

	// ##########################################################################

	public Window(Room room, String name) {

		super(room);

		myName = name;
	}

	public void dispose() {
		myRoom.light.onSwitch.remove(this.onRoomLightSwitch);
		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
	}

	/**
	 * Expects the house clip to hold "windows_night" and "windows_day" containers, each with a
	 * child named like this window; the "front" layer is optional.
	 */
	public void attach() {
		DisplayObjectContainer windowsNight = (DisplayObjectContainer) getHouse().getMc()
				.getChildByName("windows_night");

		DisplayObjectContainer front = (DisplayObjectContainer) windowsNight.getChildByName("front");
		if (front != null) {
			myNightFrontMc = (DisplayObjectContainer) front.getChildByName(myName);
		}
		// Without a "back" container the night windows sit directly in "windows_night"
		myNightHostBackMc = (DisplayObjectContainer) windowsNight.getChildByName("back");
		if (myNightHostBackMc == null) {
			myNightHostBackMc = windowsNight;
		}
		myNightBackMc = (DisplayObjectContainer) myNightHostBackMc.getChildByName(myName);

		myDayMc = (DisplayObjectContainer) ((DisplayObjectContainer) getHouse().getMc().getChildByName("windows_day"))
				.getChildByName(myName);

		// The box takes the night back clip's position and size, so it must be set before attach
		// to be shown.
		if (myBox != null) {
			myNightHostBackMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			myBox.setSize(DisplayUtil.hackGetWidth(myNightBackMc), DisplayUtil.hackGetHeight(myNightBackMc));
			myBox.setVisible(myRoom.light.on);
			myBox.setPlay(myIsPlay);
			myBox.attach();
		}

		// Subscribing before reflectRoomLight means later switches keep the clips in sync.
		myRoom.light.onSwitch.add(this.onRoomLightSwitch);
		reflectRoomLight();
	}

	public void detach() {
		myRoom.light.onSwitch.remove(this.onRoomLightSwitch);
		if (myBox != null) {
			myNightHostBackMc.removeChild(myBox);
			myBox.detach();
		}
		setTouchListener(false);
	}

	private void setTouchListener(boolean value) {
		// The early return keeps each add paired with exactly one remove.
		if (myIsTouchListened == value)
			return;
		myIsTouchListened = value;

		if (myNightFrontMc != null)
			myNightFrontMc.setInteractive(value);
		myNightBackMc.setInteractive(value);
		myDayMc.setInteractive(value);

		if (value) {
			if (myNightFrontMc != null)
				myNightFrontTapListener.add(myNightFrontMc, onContentTap);
			myNightBackTapListener.add(myNightBackMc, onContentTap);
			myDayTapListener.add(myDayMc, onContentTap);
		} else {
			if (myNightFrontMc != null)
				myNightFrontTapListener.remove();
			myNightBackTapListener.remove();
			myDayTapListener.remove();
		}
	}

	public void reflectRoomLight() {
		if (myNightFrontMc != null)
			myNightFrontMc.setVisible(myRoom.light.on);
		myNightBackMc.setVisible(myRoom.light.on);
		if (myBox != null)
			myBox.setVisible(myRoom.light.on);

		myDayMc.setVisible(!myRoom.light.on);

		doUpdateLight();
	}

	private TapListener.Handler onContentTap = new TapListener.Handler() {

		public void handle(RsMotionEvent e) {
			// The tap requests the opposite of the current light state, and a box that handles it
			// stops the toggle and the sound.
			boolean value = !myRoom.light.on;
			if (myBox != null && myBox.handleWindowTap(value))
				return;
			if (myBox != null && myBox.handleWindowTap(value))
				return;
			makeTapSound(value);
			myRoom.light.setSelected(value);

		}
	};

	/**
	 * Only the clips visible for the current light state get a colour transform.
	 */
	protected void doUpdateLight() {
		if (myRoom.light.on) {
			if (myNightFrontMc != null)
				myNightFrontMc.setColorTransform(myAirCt);
			myNightBackMc.setColorTransform(myAirCt);
			if (myBox != null)
				myBox.setColorTransform(myAirCt);
		} else {
			myDayMc.setColorTransform(myCt);
		}
		// For example, luminance 0.5 enables taps and 0.8 disables them, removing the listeners.
		setTouchListener(myRoom.getHouse().getLuminance() <= 0.7f);
	}

	private EventListener onRoomLightSwitch = new EventListener() {

		public void onEvent(Event event) {
			reflectRoomLight();
		}
	};

	/**
	 * The previous box is stopped and removed from the night host; the new one is only added on
	 * the next attach.
	 */
	public void setBox(WindowBox box) {
		if (myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}

		myBox = box;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null)
			myBox.setPlay(value);
	}

	private void makeTapSound(boolean value) {
		Landscape landscape = myRoom.getHouse().getLandscape();
		RsSoundPool sp = landscape.getYoStage().getSoundPool();
		if (sp == null)
			return;

		RsSoundPool.Sound sound = sp.requestSound("yolib/" + lightSwitchSoundName);

		myTempPoint.x = 0;
		Point p = DisplayUtil.localToGlobal(myNightBackMc, myTempPoint);
		p = DisplayUtil.globalToLocal(landscape, p);
		// The window's left edge in landscape x maps to a pan: x = 0 gives -1, half the width
		// gives 0 and the full width gives 1, clamped to [-1, 1].
		sound.pan = Math.min(1, Math.max(-1, 2 * (p.x / landscape.getWidth()) - 1));
		// Clamping leaves the volume at a fixed 0.2.
		sound.volume = Math.min(1, Math.max(0, 0.2f));
		sound.start();
	}
}
