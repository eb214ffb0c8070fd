/*
 * The script hooks keep the sound loop in step with the script: start begins it, play toggles its
 * pause state and finish stops it. Each tick moves the actor and tests the bounds before it
 * updates volume and pan, so a finishing tick leaves the sound untouched.
 */
package rs.lib.actor;

import rs.lib.sound.RsGaplessLoop;

/**
 * Moves the actor along the screen x at its xSpeed (pixels per second) and finishes once it passes
 * left (moving left) or right (moving right). An optional sound loop is panned with the actor and
 * faded out over soundFadeDistance beyond the edges of a screen soundScreenWidth wide.
 */
public class ActorHorizontalRunScript extends Actor2dScript {
	public float left = 0;
	public float right = 100;
	/**
	 * NaN turns off position-based volume and pan, and the volume is then just volumeFactor.
	 */
	public float soundScreenWidth = Float.NaN;
	public float soundFadeDistance = 0;
	public float volumeFactor = 1;
	public RsGaplessLoop soundLoop;

	public ActorHorizontalRunScript(Actor2d actor) {
		super(actor);
	}

	@Override
	protected void doStart() {
		if (soundLoop != null) {
			// Volume, pan and pause state are set before the loop starts running, so it does not
			// begin at stale levels.
			updateSound();
			soundLoop.setPlay(isPlay());
			soundLoop.run(true);
		}
	}

	@Override
	protected void doFinish() {
		if (soundLoop != null) soundLoop.run(false);
	}

	@Override
	protected void doPlay(boolean value) {
		if (soundLoop != null) soundLoop.setPlay(value);
	}

	@Override
	protected void doTick(float deltaMs) {
		Actor2d actor = myActor;
		// xSpeed is per second and deltaMs is in milliseconds: xSpeed 200 over 16 ms moves the
		// actor 3.2 pixels.
		float x = actor.getScreenX() + actor.xSpeed * deltaMs / 1000;
		actor.setScreenX(x);
		// An actor with zero speed finishes only when it already stands outside left..right.
		if ((actor.xSpeed < 0 && x < left) || (actor.xSpeed > 0 && x > right) || actor.xSpeed == 0 && (x < left || x > right)) {
			finish();
			return;
		}
		if (soundLoop != null) updateSound();
	}

	/**
	 * Volume is full on the screen and falls linearly to 0 at soundFadeDistance outside it; pan
	 * goes from -1 at the left edge to 1 at the right edge.
	 */
	private void updateSound() {
		if (Float.isNaN(soundScreenWidth)) {
			soundLoop.setVolume(volumeFactor);
			return;
		}
		float x = myActor.getScreenX();
		// The distance beyond the nearer screen edge, or 0 while the actor is on screen.
		float outside = x < 0 ? -x : Math.max(0, x - soundScreenWidth);
		// With width 1000, fade 200 and x -50, outside is 50 and k is 0.75. A fade distance of 0
		// or less cuts the sound off as soon as the actor leaves the screen.
		float k = soundFadeDistance <= 0 ? (outside > 0 ? 0 : 1) : Math.max(0, 1 - outside / soundFadeDistance);
		soundLoop.setVolume(volumeFactor * k);
		// x 0 gives -1 and x 750 gives 0.5; off-screen positions are clamped to -1..1.
		soundLoop.setPan(Math.max(-1, Math.min(1, x * 2 / soundScreenWidth - 1)));
	}
}
