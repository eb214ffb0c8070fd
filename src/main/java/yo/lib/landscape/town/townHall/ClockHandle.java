/*
 * Turns one clock hand display object to the moment's local time. Every handle jumps instantly
 * when the moment changes; in live mode Clock calls liveSecond once per minute, where the hour
 * hand jumps and other hands animate through the host ticker: a 200 ms sweep from the previous
 * unit to the new one, then a 400 ms damped wobble. myLastValue caches the value shown and is NaN
 * until the first update.
 */
package yo.lib.landscape.town.townHall;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

public class ClockHandle {
	
	private static final int MOTION_EASING_ITERATIONS = 4;
	private static final int MOTION_PERIOD = 200;
	private static final int MOTION_EASING_TIME = 400;
	private static final int MOTION_EASING_AMP = 2;
	public static final String TYPE_HOUR = "hours";
	public static final String TYPE_MINUTE = "minutes";
	public static final String TYPE_SECOND = "seconds";

	private long myMotionStart;
	private Clock myHost;
	private String myType;
	private float myLastValue;
	private boolean myIsMotionRunning;
	private DisplayObject myDob;
	
	public ClockHandle(Clock host, String type, DisplayObject dob)
	{
		myIsMotionRunning = false;
		myLastValue = Float.NaN;
		myHost = host;
		myType = type;
		myDob = dob;
		myHost.getMoment().onChange.add(onMomentChange);
		instantMotion(myHost.getMoment().requestLocalTime());
	}
	
	public void dispose() {
		myHost.getMoment().onChange.remove(onMomentChange);
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
		}
		myDob = null;
	}
	
	/**
	 * A new minute arriving mid-animation drops the animation and goes through instantMotion
	 * instead of starting another.
	 */
	public void liveSecond(Date time)
	{
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
			instantMotion(time);
		} else {
			if (myType == TYPE_HOUR) {
				instantMotion(time);
			} else {
				float value = getRealValue(time);
				if (Float.isNaN(myLastValue) || value != myLastValue) {
					myLastValue = value;
					startMotion();
				}
			}
		}
	}
	
	private void startMotion() {
		if (myIsMotionRunning) {
			D.severe("ClockHandle.startMotion(), alread running");
			return;
		}
		
		myIsMotionRunning = true;
		myMotionStart = System.currentTimeMillis();
		myHost.getTicker().onTick.add(tick);
	}
	
	private void instantMotion(Date time) {
		float value = getRealValue(time);
		if (Float.isNaN(myLastValue) || value != myLastValue) {
			myLastValue = value;
			// Degrees per unit times value, then radians: minute 15 gives 90°, and since hours are
			// not truncated an hour value of 3.5 would give 105°.
			float angle = myLastValue * DEGREES_IN_TYPE.get(myType).intValue();
			myDob.setRotation((float) (angle * Math.PI / 180d));
			if (myType == TYPE_HOUR) {
			}
		}
	}

	
	//handlers
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// For a minute hand moving to 15, the first 200 ms sweep it from 84° to 90° (87° at
			// 100 ms); then the offset sin(dt/400·4π)·(1−dt/400)·2 shakes it, 1.75° at dt 50,
			// falling to 0 at dt 400 when the listener is removed.
			long dt = System.currentTimeMillis() - myMotionStart;
			if (dt > MOTION_PERIOD) {
				dt -= MOTION_PERIOD;
				// damped oscillation after the handle has reached its new position
				float angle = (float) (myLastValue * DEGREES_IN_TYPE.get(myType).intValue() + Math.sin(((float)dt)/MOTION_EASING_TIME*Math.PI * MOTION_EASING_ITERATIONS) * (1-((float)dt)/MOTION_EASING_TIME) * MOTION_EASING_AMP); 
				myDob.setRotation((float) (angle * Math.PI / 180d));
				if (dt >= MOTION_EASING_TIME) {
					myIsMotionRunning = false;
					myHost.getTicker().onTick.remove(tick);
				}
			} else {
				// The sweep always starts one unit back, so after 59 a value of 0 starts at -6°,
				// the same position as 354°.
				float oldAngle = (myLastValue - 1) * DEGREES_IN_TYPE.get(myType).intValue();
				float angle = oldAngle + (((float)dt)/MOTION_PERIOD) * DEGREES_IN_TYPE.get(myType).intValue(); 
				myDob.setRotation((float) (angle * Math.PI / 180d));
			}
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Date time = myHost.getMoment().requestLocalTime();
			instantMotion(time);
		}
	};
	
	//class
	private static final Map<String, Integer> DEGREES_IN_TYPE;
	
	/**
	 * Minutes and seconds are cut to whole numbers, hours are not; an unknown type gives 0.
	 */
	private float getRealValue(Date time) {
		return RsUtil.equal(myType, TYPE_HOUR) ? TimeUtil.getRealHour(time) : 
			RsUtil.equal(myType, TYPE_MINUTE) ? (int)TimeUtil.getRealMinute(time) : 
			RsUtil.equal(myType, TYPE_SECOND) ? (int)TimeUtil.getRealSecond(time) : 0f;
	}
    static {
	  // 30° per hour unit makes 12 hours one full turn; 6° per minute or second makes 60 one full
	  // turn.
	  Map<String, Integer> m = new HashMap<String, Integer>();
	  m.put(TYPE_MINUTE, 6);
	  m.put(TYPE_HOUR, 30);
	  m.put(TYPE_SECOND, 6);
 	  DEGREES_IN_TYPE = m;
    }
}
