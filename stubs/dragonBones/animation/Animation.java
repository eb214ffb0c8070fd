// Stand-in for the DragonBones (Java port) Animation: plays one named animation of its armature at a
// time, tweening bone offsets linearly between key frames, counting loops and dispatching events.
package dragonBones.animation;

import java.util.ArrayList;
import java.util.HashMap;

import dragonBones.Armature;
import dragonBones.Bone;
import dragonBones.events.AnimationEvent;

public class Animation {
	/** Key frame of a bone: start time in seconds and the offset pose. */
	public static class Frame {
		public float time;
		public final Bone.Transform pose = new Bone.Transform();
	}

	/** An animation: duration in seconds, play count (0 loops forever) and frames per bone. */
	public static class Data {
		public String name;
		public float duration;
		public int playTimes;
		public final HashMap<String, ArrayList<Frame>> timelines = new HashMap<String, ArrayList<Frame>>();
	}

	private final Armature myArmature;
	private final ArrayList<Data> myAnimations;
	private Data myCurrent;
	private float myTime = 0;
	private int myLoops = 0;
	private int myPlayTimes = 0;
	private float myTimeScale = 1;
	private boolean myIsPlaying = false;

	public Animation(Armature armature, ArrayList<Data> animations) {
		myArmature = armature;
		myAnimations = animations;
	}

	public void gotoAndPlay(String name) {
		gotoAndPlay(name, -1);
	}

	/** playTimes -1 takes the count from the data. */
	public void gotoAndPlay(String name, int playTimes) {
		if (!select(name)) return;
		myPlayTimes = playTimes < 0 ? myCurrent.playTimes : playTimes;
		myIsPlaying = true;
	}

	public void gotoAndStop(String name) {
		if (select(name)) myIsPlaying = false;
	}

	public void play() {
		if (myCurrent != null) myIsPlaying = true;
	}

	public void stop() {
		myIsPlaying = false;
	}

	public boolean isPlaying() {
		return myIsPlaying;
	}

	public String getLastAnimationName() {
		return myCurrent != null ? myCurrent.name : null;
	}

	public void setTimeScale(float value) {
		myTimeScale = value;
	}

	public float getTimeScale() {
		return myTimeScale;
	}

	private boolean select(String name) {
		myCurrent = null;
		for (Data d : myAnimations) {
			if (d.name.equals(name)) myCurrent = d;
		}
		myTime = 0;
		myLoops = 0;
		applyPose();
		return myCurrent != null;
	}

	/**
	 * Moves the time on, also while stopped (a stopped pose can be set this way). Each loop end
	 * dispatches loopComplete; the last of playTimes loops holds the end pose and dispatches complete.
	 */
	public void advanceTime(float seconds) {
		if (myCurrent == null) return;
		myTime += seconds * myTimeScale;
		float d = myCurrent.duration;
		while (d > 0 && myTime >= d) {
			myLoops++;
			if (myPlayTimes != 0 && myLoops >= myPlayTimes) {
				myTime = d;
				myIsPlaying = false;
				applyPose();
				myArmature.dispatchEvent(new AnimationEvent(AnimationEvent.COMPLETE, myCurrent.name));
				return;
			}
			myTime -= d;
			myArmature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, myCurrent.name));
			if (myCurrent == null) return;
		}
		applyPose();
	}

	private void applyPose() {
		for (Bone b : myArmature.getBones()) {
			ArrayList<Frame> frames = myCurrent != null ? myCurrent.timelines.get(b.name) : null;
			Bone.Transform t = b.tween;
			if (frames == null || frames.isEmpty()) {
				t.x = t.y = t.rotation = 0;
				t.scaleX = t.scaleY = 1;
				continue;
			}
			int i = 0;
			while (i + 1 < frames.size() && frames.get(i + 1).time <= myTime) i++;
			Frame a = frames.get(i);
			Frame b2 = i + 1 < frames.size() ? frames.get(i + 1) : a;
			float k = b2 == a ? 0 : (myTime - a.time) / (b2.time - a.time);
			t.x = a.pose.x + (b2.pose.x - a.pose.x) * k;
			t.y = a.pose.y + (b2.pose.y - a.pose.y) * k;
			t.rotation = a.pose.rotation + (b2.pose.rotation - a.pose.rotation) * k;
			t.scaleX = a.pose.scaleX + (b2.pose.scaleX - a.pose.scaleX) * k;
			t.scaleY = a.pose.scaleY + (b2.pose.scaleY - a.pose.scaleY) * k;
		}
		myArmature.updateBones();
	}
}
