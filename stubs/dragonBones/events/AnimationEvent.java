// Stand-in for the DragonBones (Java port) AnimationEvent: which animation completed or looped.
package dragonBones.events;

import rs.lib.event.Event;

public class AnimationEvent extends Event {
	public static final String COMPLETE = "complete";
	public static final String LOOP_COMPLETE = "loopComplete";
	private final String myAnimationName;

	public AnimationEvent(String type, String animationName) {
		super(type);
		myAnimationName = animationName;
	}

	public String getAnimationName() {
		return myAnimationName;
	}
}
