/*
 * Sets the property through reflection. getValue builds the getter name, findSetter picks a setter
 * on the first set and caches it, and setValue converts each value to the setter's parameter type.
 * start() fixes the run values, sets the start value and starts a Timer whose ticks call onFrame
 * until the fraction reaches 1. cancel() and end() both go through stop(), which detaches the
 * timer. Listeners hear start first, then either end alone or cancel followed by end.
 */
package rs.lib.animator;

import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.os.SystemClock;

import java.lang.reflect.Method;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Animates a named property of a target through its setter (property "alpha": setAlpha), as
 * Android's ObjectAnimator. Given one value, it animates from the getter's value at start() to
 * it; given several, the duration is split evenly between them. Frames come from a Timer on the
 * thread controller of the thread that calls start(); the fraction follows SystemClock.uptimeMillis.
 */
public class ObjectAnimator extends Animator {
	/**
	 * About 60 frames a second.
	 */
	private static final long FRAME_MS = 16;

	private Object myTarget;
	private String myPropertyName;
	/**
	 * Cached by the first setValue and dropped by setTarget, so the setter always belongs to the
	 * current target's class.
	 */
	private Method mySetter;
	private TypeEvaluator myEvaluator;
	private Object[] myValues = new Object[0];
	/**
	 * The values of the current run: either myValues itself, or the getter's value followed by the
	 * single target value.
	 */
	private Object[] myRunValues;
	private long myDuration = 300;
	private TimeInterpolator myInterpolator;
	private boolean myIsRunning = false;
	private long myStartMs;
	private Timer myTimer;

	/**
	 * Progress comes from the clock rather than from a tick count, so late ticks jump ahead
	 * instead of slowing the animation. The myIsRunning check stops finish from running again if
	 * the animation was stopped during apply.
	 */
	private EventListener onFrame = new EventListener() {
		@Override
		public void onEvent(Event event) {
			long elapsed = SystemClock.uptimeMillis() - myStartMs;
			// myDuration is positive here, because start only creates a timer in that case.
			// Elapsed 150 of 300 ms gives 0.5.
			float fraction = Math.min(1, elapsed / (float) myDuration);
			apply(fraction);
			if (fraction >= 1 && myIsRunning) finish();
		}
	};

	private ObjectAnimator(Object target, String propertyName) {
		myTarget = target;
		myPropertyName = propertyName;
	}

	public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
		ObjectAnimator a = new ObjectAnimator(target, propertyName);
		a.setFloatValues(values);
		return a;
	}

	public static ObjectAnimator ofObject(Object target, String propertyName, TypeEvaluator evaluator, Object... values) {
		ObjectAnimator a = new ObjectAnimator(target, propertyName);
		a.myEvaluator = evaluator;
		a.setObjectValues(values);
		return a;
	}

	public void setFloatValues(float... values) {
		myValues = new Object[values.length];
		// Floats are boxed as Float, which evaluate treats as a generic Number and findSetter
		// matches to float parameters.
		for (int i = 0; i < values.length; i++) myValues[i] = values[i];
	}

	public void setLongValues(long... values) {
		myValues = new Object[values.length];
		for (int i = 0; i < values.length; i++) myValues[i] = values[i];
	}

	public void setObjectValues(Object... values) {
		// Cloning the array means later changes to the caller's array do not reach a run.
		myValues = values.clone();
	}

	public void setTarget(Object target) {
		// Only a different target drops the cached setter, because another class may need another
		// Method.
		if (myTarget == target) return;
		myTarget = target;
		mySetter = null;
	}

	@Override
	public ObjectAnimator setDuration(long duration) {
		myDuration = duration;
		return this;
	}

	@Override
	public void setInterpolator(TimeInterpolator interpolator) {
		myInterpolator = interpolator;
	}

	@Override
	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * A running animation is cancelled first. Zero duration, or no thread controller to tick
	 * on, sets the end value at once.
	 */
	@Override
	public void start() {
		// A restart cancels the old run first, so listeners see cancel and end for it before the
		// new start. This cancel happens even when start then returns for lack of values.
		if (myIsRunning) cancel();
		if (myValues.length == 0) {
			D.severe("ObjectAnimator.start(), no values, property=" + myPropertyName);
			return;
		}
		if (myValues.length == 1) {
			// With one value the run starts from what the getter returns now, so a restart midway
			// continues from the current value instead of jumping back.
			myRunValues = new Object[] {getValue(), myValues[0]};
		} else {
			myRunValues = myValues;
		}
		myIsRunning = true;
		myStartMs = SystemClock.uptimeMillis();
		notifyStart();
		// Sets the start value at once, so no frame shows the old value before the first tick.
		apply(0);
		if (myDuration > 0) {
			myTimer = new Timer(FRAME_MS);
			myTimer.onTick.add(onFrame);
			myTimer.start();
			// The Timer may fail to run. Checking isRunning, instead of assuming it runs, keeps
			// the animation from hanging with myIsRunning left true.
			if (myTimer.isRunning()) return;
		}
		apply(1);
		finish();
	}

	@Override
	public void cancel() {
		if (!myIsRunning) return;
		// Stopping before notifying means listeners already see isRunning() as false and get no
		// further frame. The property stays where the last frame left it.
		stop();
		notifyCancel();
		notifyEnd();
	}

	/**
	 * Jumps a running animation to its end value and ends it.
	 */
	public void end() {
		if (!myIsRunning) return;
		apply(1);
		finish();
	}

	private void finish() {
		stop();
		notifyEnd();
	}

	private void stop() {
		myIsRunning = false;
		if (myTimer != null) {
			myTimer.stop();
			// Removing onFrame as well as stopping the timer means a stray tick from that timer
			// cannot reach this animator.
			myTimer.onTick.remove(onFrame);
			myTimer = null;
		}
	}

	private void apply(float fraction) {
		// Without an interpolator the curve eases in and out: fraction 0 gives 0, 0.5 gives 0.5
		// and 1 gives 1, with slow ends.
		float t = myInterpolator != null ? myInterpolator.getInterpolation(fraction)
				: (float) (Math.cos((fraction + 1) * Math.PI) / 2 + 0.5);
		int intervals = myRunValues.length - 1;
		// Picks the span for t. With three values, t 0.75 gives i 1 and k 0.5, halfway from the
		// second value to the third. The clamp keeps i valid at t 1 (i 1, k 1, the last value) and
		// for interpolators that leave 0..1, where k then runs past the end of the outer span.
		int i = Math.max(0, Math.min(intervals - 1, (int) Math.floor(t * intervals)));
		float k = t * intervals - i;
		setValue(evaluate(k, myRunValues[i], myRunValues[i + 1]));
	}

	@SuppressWarnings("unchecked")
	private Object evaluate(float k, Object from, Object to) {
		if (myEvaluator != null) return myEvaluator.evaluate(k, from, to);
		// The result type follows the end value. A Long is computed in long arithmetic with a
		// rounded double step, other Numbers become floats, and any other type switches from from
		// to to only when k reaches 1.
		if (to instanceof Long) {
			long a = ((Number) from).longValue();
			return a + Math.round((((Long) to) - a) * (double) k);
		}
		if (to instanceof Number) {
			float a = ((Number) from).floatValue();
			return a + (((Number) to).floatValue() - a) * k;
		}
		return k < 1 ? from : to;
	}

	private Object getValue() {
		String name = "get" + Character.toUpperCase(myPropertyName.charAt(0)) + myPropertyName.substring(1);
		try {
			// getMethod finds only public methods without parameters, inherited ones included. Any
			// failure, including an exception thrown by the getter itself, becomes a
			// RuntimeException.
			return myTarget.getClass().getMethod(name).invoke(myTarget);
		} catch (Exception e) {
			throw new RuntimeException("ObjectAnimator, no getter " + name + " on " + myTarget, e);
		}
	}

	private void setValue(Object value) {
		try {
			if (mySetter == null) mySetter = findSetter(value);
			// A float from evaluate that reaches an int setter is cut by intValue(), so 2.7
			// becomes 2. Values that are not Numbers are passed on unchanged.
			Class<?> type = mySetter.getParameterTypes()[0];
			Number n = value instanceof Number ? (Number) value : null;
			if (n != null && (type == float.class || type == Float.class)) value = n.floatValue();
			else if (n != null && (type == long.class || type == Long.class)) value = n.longValue();
			else if (n != null && (type == int.class || type == Integer.class)) value = n.intValue();
			else if (n != null && (type == double.class || type == Double.class)) value = n.doubleValue();
			mySetter.invoke(myTarget, value);
		} catch (Exception e) {
			throw new RuntimeException("ObjectAnimator, can't set " + myPropertyName + " on " + myTarget, e);
		}
	}

	/**
	 * Prefers a setter whose parameter is the value's own type, e.g. setY(float) for floats.
	 */
	private Method findSetter(Object value) throws NoSuchMethodException {
		String name = "set" + Character.toUpperCase(myPropertyName.charAt(0)) + myPropertyName.substring(1);
		Method found = null;
		for (Method m : myTarget.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != 1) continue;
			Class<?> type = m.getParameterTypes()[0];
			// An exact class match or a matching primitive wins at once; otherwise the first
			// setter seen with the right name is kept. getMethods returns methods in no set order,
			// so among several overloads with no match the choice is not fixed.
			if (type == value.getClass() || (type.isPrimitive() && primitiveOf(value) == type)) return m;
			if (found == null) found = m;
		}
		if (found == null) throw new NoSuchMethodException(name);
		return found;
	}

	private static Class<?> primitiveOf(Object value) {
		if (value instanceof Float) return float.class;
		if (value instanceof Long) return long.class;
		if (value instanceof Integer) return int.class;
		if (value instanceof Double) return double.class;
		// Wrappers without a case here give null, which no parameter type equals.
		return null;
	}
}
