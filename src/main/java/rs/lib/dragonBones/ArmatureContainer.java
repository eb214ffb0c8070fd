/*
 * Switches between armatures kept by name in a display container and drives their animation with a
 * timer. Each selectArmature applies the current animation name and playing state to the chosen
 * armature. The timer runs only while play is on and an armature is selected. Each tick advances
 * the armature by the time since the last tick.
 */
package rs.lib.dragonBones;

import java.util.HashMap;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.Timer;

/**
 * Shows one armature at a time inside display, built on first selection and kept by name. While
 * playing, the current armature's animation is advanced by real time times the time scale;
 * startAnimation() plays the named animation, stopAnimation() holds its first pose.
 */
public class ArmatureContainer {
	public DisplayObjectContainer display;
	/**
	 * This must be set before the first armature is built, since it is not assigned here.
	 */
	protected ArmatureFactory myArmatureFactory;
	protected Armature myArmature;
	/**
	 * Keeps every armature built so far, keyed by the requested name, and reuses them on later
	 * selections.
	 */
	private HashMap<String, Armature> myArmatures = new HashMap<String, Armature>();
	private String myAnimationName = "default";
	private boolean myIsAnimating = false;
	private boolean myIsPlay = true;
	private float myTimeScale = 1;
	private long myLastTickMs;
	private Timer myTimer = new Timer(33);
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long ms = System.currentTimeMillis();
			// The elapsed time comes from the wall clock, not from the timer's interval. Ticks 40
			// ms apart with a time scale of 0.5 advance 0.02 s.
			float dt = (ms - myLastTickMs) / 1000f;
			myLastTickMs = ms;
			// A stopped animation is not advanced, so the held pose stays put.
			if (myArmature != null && myArmature.getAnimation().isPlaying()) myArmature.advanceTime(dt * myTimeScale);
		}
	};

	public ArmatureContainer(DisplayObjectContainer display) {
		this.display = display;
		myTimer.onTick.add(tick);
	}

	public void dispose() {
		myTimer.onTick.remove(tick);
		myTimer.stop();
		// Cached armatures are disposed and released, so the container should not be used
		// afterwards.
		for (Armature a : myArmatures.values()) a.dispose();
		myArmatures.clear();
		myArmature = null;
	}

	/**
	 * Subclasses build and dress the armature here.
	 */
	public Armature buildArmature(String name) {
		return myArmatureFactory.buildArmature(name);
	}

	protected void doAfterArmatureChange() {
	}

	/**
	 * The new armature takes the animation state of the old one.
	 */
	public Armature selectArmature(String name) {
		// Reselecting the current armature returns at once, without reapplying the animation
		// state.
		if (myArmature != null && name.equals(myArmature.name)) return myArmature;
		Armature a = myArmatures.get(name);
		if (a == null) {
			a = buildArmature(name);
			// A name that cannot be built is not cached, so a later call will try to build it
			// again.
			if (a == null) throw new RuntimeException("armature not found, name=" + name);
			myArmatures.put(name, a);
		}
		// The old armature's display is removed before the new one is added, so only one armature
		// is shown.
		if (myArmature != null) display.removeChild(myArmature.getDisplay());
		myArmature = a;
		display.addChild(a.getDisplay());
		reflectAnimation();
		doAfterArmatureChange();
		return a;
	}

	public Armature getCurrentArmature() {
		return myArmature;
	}

	public void setAnimationName(String value) {
		if (value.equals(myAnimationName)) return;
		myAnimationName = value;
		// While stopped, the new name takes effect at the next start, stop or selection.
		if (myIsAnimating) reflectAnimation();
	}

	public void startAnimation() {
		myIsAnimating = true;
		reflectAnimation();
	}

	public void stopAnimation() {
		myIsAnimating = false;
		reflectAnimation();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateTimer();
	}

	public void setTimeScale(float value) {
		// The value is used from the next tick on. At 0 the animation stops advancing without
		// stopping the timer.
		myTimeScale = value;
	}

	private void reflectAnimation() {
		if (myArmature != null) {
			if (myIsAnimating) myArmature.getAnimation().gotoAndPlay(myAnimationName);
			else myArmature.getAnimation().gotoAndStop(myAnimationName);
		}
		updateTimer();
	}

	private void updateTimer() {
		// Without an armature there is nothing to advance, so the timer stays off.
		boolean run = myIsPlay && myArmature != null;
		if (run == myTimer.isRunning()) return;
		if (run) {
			// The start time is reset so the first tick does not count the time spent paused.
			myLastTickMs = System.currentTimeMillis();
			myTimer.start();
		} else myTimer.stop();
	}
}
