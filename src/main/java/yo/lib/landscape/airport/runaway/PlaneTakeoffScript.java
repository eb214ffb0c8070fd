/*
 * Moves the plane's actor by wall-clock time. doStart records the start x and opens a silent
 * engine player; each doTick moves x, climbs and tilts once past takeoffDistance, and sets pan and
 * volume. Once the plane is past its exit edge, the tick calls finish(). doFinish disposes the
 * player, and doPlay keeps the clock and the player in step with pause and resume.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.sound.RsMediaPlayer;
import rs.lib.sound.RsSoundManager;
import rs.lib.util.MathUtil;

/**
 * The plane rolls along the runway at xSpeed; after takeoffDistance it lifts off, climbing ever
 * steeper with the nose up to 10 degrees, and the script finishes once it is past left or right.
 * The engine sound pans with the plane and fades out over the last 200 units.
 */
public class PlaneTakeoffScript extends PlaneScript {
	/**
	 * Exit bounds in the actor's x units; which one counts depends on the sign of xSpeed.
	 */
	public float left = 0;
	public float right = 100;
	public float takeoffDistance = 400;
	private float myStartX;
	private RsMediaPlayer myPlayer;

	public PlaneTakeoffScript(PlanePart plane) {
		super(plane);
	}

	@Override
	protected void doStart() {
		// Resets the clock so the first tick measures from the start, not from an older value.
		myLastTimer = System.currentTimeMillis();
		myStartX = getActor().getX();
		RsSoundManager manager = myPlane.getSoundManager();
		if (manager != null) {
			myPlayer = new RsMediaPlayer(manager, "yolib/takeoff_full");
			// Starts silent; the first tick sets the real volume.
			myPlayer.setVolume(0);
			myPlayer.setPlay(isPlay());
			myPlayer.run(true);
		}
	}

	@Override
	protected void doFinish() {
		if (myPlayer != null) {
			myPlayer.dispose();
			myPlayer = null;
		}
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		// Restarting the clock on resume stops the paused time from turning into one long jump.
		if (play) myLastTimer = System.currentTimeMillis();
		if (myPlayer != null) myPlayer.setPlay(play);
	}

	@Override
	protected void doTick(Event event) {
		float vectorScale = myPlane.getVectorScale();
		Actor2d actor = getActor();
		long timer = System.currentTimeMillis();
		// D.slowFactor stretches time: with slowFactor 2, a 40 ms gap moves the plane as if 20 ms
		// had passed.
		float deltaMs = (timer - myLastTimer) / D.slowFactor;
		myLastTimer = timer;
		float deltaX = actor.xSpeed * deltaMs / 1000;
		actor.setX(actor.getX() + deltaX);

		// Distance past the lift-off point in either direction: start x 0, x 500 and
		// takeoffDistance 400 give 100.
		float airborne = Math.abs(actor.getX() - myStartX) - takeoffDistance;
		float angle = 0;
		if (airborne > 0) {
			// The climb rate grows with the distance flown since lift-off.
			actor.ySpeed = -airborne * 0.3f;
			actor.setY(actor.getY() + actor.ySpeed * deltaMs / 1000);
			// With vectorScale 1, the tilt reaches its 10 degree end 200 units after lift-off.
			angle = MathUtil.linearReflection(airborne, 0, 200 * vectorScale, 0, 10);
		}
		// Degrees to radians; the sign flips for rightward motion so the nose rises either way,
		// and a zero deltaX counts as leftward.
		actor.setRotation((float)(deltaX > 0 ? -angle * Math.PI / 180 : angle * Math.PI / 180));

		// Distance left to the exit edge in the direction of travel; it turns negative once the
		// plane is past it.
		float d = actor.xSpeed > 0 ? right - actor.getX() : actor.getX() - left;
		if (d < 0) {
			finish();
			return;
		}
		if (myPlayer != null) {
			float fade = 200 * vectorScale;
			// Screen x over land width maps onto pan -1..1: the left edge gives -1 and the centre
			// 0.
			myPlayer.setPan(actor.getScreenX() * 2 / myPlane.getLandscape().getLand().getWidth() - 1);
			// Full volume is 0.12; within fade of the edge it falls linearly, so d 100 with a fade
			// of 200 gives 0.06.
			myPlayer.setVolume((d < fade ? d / fade : 1) * 0.12f);
		}
	}
}
