/*
 * Decides whether a room's light is on from house luminance, a sleep window of hours, an optional
 * random visited on/off cycle and an optional user selection, and reports changes through
 * onSwitch. update() recomputes on. The visited cycle runs as an event in the house ticker queue.
 * When that event fires it flips myVisited and calls update() again, which decides whether to
 * schedule another event. Callers set time, timeSleep and timeWake (hours 0..24) before calling
 * update().
 */
package yo.lib.town.house;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;
import rs.lib.time.TimerQueueEvent;

public class RoomLight {
	public static final float MAX_DARK_LUMINANCE = 0.7f;

	public Signal onSwitch = new Signal();
	private boolean myDark;
	private boolean mySleep;
	public boolean on = false;
	public float time;
	public float timeSleep;
	public float timeWake;
	public boolean debugOn = false;
	public float luminanceDark = 0.5f;
	public boolean noSleep = false;
	private boolean myVisited = true;
	private float myVisitedChance = Float.NaN;
	private long myVisitedMaxPeriodMs = -1;
	private long myVisitedSwitchMs = -1;
	private TimerQueueEvent myVisitedSwitchEvent = null;
	private boolean mySelected = false;
	private boolean myIsSelectionSet = false;
	private Room myRoom;

	public RoomLight(Room r) {
		myRoom = r;
	}

	public void update() {
		// Out-of-range hours are only logged, and the update still goes on with them.
		if (time < 0 || time > 24 || Float.isNaN(time)) D.severe("RoomLight.update(), time is out of range, value=" + time);
		if (timeSleep < 0 || timeSleep > 24 || Float.isNaN(timeSleep)) D.severe("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
		if (timeWake < 0 || timeWake > 24 || Float.isNaN(timeWake)) D.severe("RoomLight.update(), timeWake is out of range, value=" + timeWake);

		boolean isOn = false;
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < luminanceDark;
		mySleep = noSleep ? false : TimeUtil.isTimeInside(time, timeSleep, timeWake);
		isOn = myDark && !mySleep && myVisited || debugOn;
		// Once setSelected has been called, the selection overrides the computed state whenever
		// luminance is at most 0.7. onSwitch then fires on every such update even when on does not
		// change, and may fire a second time below.
		if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			isOn = mySelected;
			onSwitch.dispatch(null);
		}
		if (on != isOn) {
			on = isOn;
			onSwitch.dispatch(null);
		}
		// Runs after myDark and mySleep are refreshed, because the timer decision reads both.
		updateVisitedTimer();
	}

	public void setVisitedStyle(float chance, long maxPeriodMs) {
		if (chance < 0 || chance > 1) D.severe("chance is out of bounds, value=" + chance);
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = maxPeriodMs;

		myVisited = Math.random() < myVisitedChance;
		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}

	private void randomiseNextVisitedSwitch() {
		// Visited spells are scaled by chance and unvisited ones by 1 - chance. With chance 0.8
		// and maxPeriodMs 60000, a visited spell lasts up to 48000 ms and an unvisited one up to
		// 12000 ms.
		float freq = myVisited ? myVisitedChance : 1 - myVisitedChance;
		myVisitedSwitchMs = (long) (freq * myVisitedMaxPeriodMs * Math.random());
	}

	private void updateVisitedTimer() {
		boolean needed = isVisitedSwitching();
		if (myVisitedSwitchEvent != null != needed) {
			if (needed) scheduleNextVisitedSwitch();
			else {
				myRoom.getHouse().getTicker().getQueue().removeEvent(myVisitedSwitchEvent);
				myVisitedSwitchEvent = null;
			}
		}
	}

	private void scheduleNextVisitedSwitch() {
		if (myVisitedSwitchEvent == null) myVisitedSwitchEvent = myRoom.getHouse().getTicker().getQueue().insertEvent(new TimerQueueEvent(myVisitedSwitchMs) {
			@Override
			public void run(boolean cancelled) {
				myVisitedSwitchEvent = null;
				myVisited = !myVisited;
				randomiseNextVisitedSwitch();
				update();
			}
		});
	}

	private boolean isVisitedSwitching() {
		// Before setVisitedStyle the chance is NaN, so this is false and myVisited stays true. A
		// chance of 1 also turns switching off.
		return myDark && !mySleep && myVisitedChance < 1;
	}

	public void setSelected(boolean is) {
		myIsSelectionSet = true;
		mySelected = is;
		update();
	}

	public boolean isDark() {
		return myDark;
	}

}
