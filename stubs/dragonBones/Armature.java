// Stand-in for the DragonBones (Java port) Armature: bones in parent-first order whose displays sit
// in one container, an Animation, and "complete"/"loopComplete" AnimationEvents.
package dragonBones;

import java.util.ArrayList;

import dragonBones.animation.Animation;
import rs.lib.event.EventDispatcher;
import rs.lib.pixi.DisplayObjectContainer;

public class Armature extends EventDispatcher {
	public String name;
	private final DisplayObjectContainer myDisplay;
	private final ArrayList<Bone> myBones = new ArrayList<Bone>();
	private final Animation myAnimation;

	Armature(String name, DisplayObjectContainer display, ArrayList<Bone> bones, ArrayList<Animation.Data> animations) {
		this.name = name;
		myDisplay = display;
		myBones.addAll(bones);
		myAnimation = new Animation(this, animations);
		updateBones();
	}

	public DisplayObjectContainer getDisplay() {
		return myDisplay;
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	public Bone findBone(String boneName) {
		for (Bone b : myBones) {
			if (b.name.equals(boneName)) return b;
		}
		return null;
	}

	public ArrayList<Bone> getBones() {
		return myBones;
	}

	public void advanceTime(float seconds) {
		myAnimation.advanceTime(seconds);
	}

	/** Applies the current tween of every bone to its display. */
	public void updateBones() {
		for (Bone b : myBones) b.update();
	}

	public void dispose() {
		myBones.clear();
		myDisplay.dispose();
	}
}
