/*
 * Interpolates one float property through a setter that is looked up by reflection once, in the
 * constructor, and then called on every setPhase().
 */
package rs.lib.transition;

import java.lang.reflect.Method;

/**
 * Sets a float property of a target (property "alpha": setAlpha(float)) between a start and a
 * finish value by phase 0..1.
 */
public class FloatPropertyTransition {
	private Object myTarget;
	private Method mySetter;
	private float myStart, myFinish;

	public FloatPropertyTransition(Object target, String propertyName) {
		myTarget = target;
		// An empty property name throws here. getMethod finds only public setters whose parameter
		// is a primitive float.
		String name = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
		try {
			mySetter = target.getClass().getMethod(name, float.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("no " + name + "(float) on " + target, e);
		}
	}

	public void setStart(float value) {
		myStart = value;
	}

	public void setFinish(float value) {
		myFinish = value;
	}

	public void setPhase(float phase) {
		try {
			// Failures of the call come back wrapped in an unchecked RuntimeException.
			mySetter.invoke(myTarget, myStart + (myFinish - myStart) * phase);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
