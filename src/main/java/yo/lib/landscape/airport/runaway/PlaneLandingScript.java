/*
 * Flies a plane in, lands it and taxis it along the runway, moving through the states flyIn,
 * landing and taxi. The caller sets the actor speeds and the left, right and yLand fields before
 * start. doStart moves the plane back by four seconds of flight. Each doTick moves it by xSpeed on
 * a wall clock, runs the logic for the current state, tilts the nose and pans and fades a looping
 * landing sound. A tire screech plays once at touchdown, and the script finishes once taxiing
 * passes the far edge.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.sound.RsMediaPlayer;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.MathUtil;

public class PlaneLandingScript extends PlaneScript {
	private static final String STATE_TAXI = "taxi";
	private static final String STATE_LANDING = "landing";
	private static final String STATE_FLY_IN = "flyIn";
	/**
	 * The distance covered in 4 s at the starting xSpeed. For example, 150 px/s gives 600 px.
	 */
	private float myFlyInDistance;
	private RsMediaPlayer myLandingPlayer;
	private String myState = STATE_FLY_IN;
	public float left = 0;
	public float right = 100;
	public float yLand = 0;	
	/**
	 * NaN until the first taxi tick, which records the x where taxiing began.
	 */
	private float xTouch = Float.NaN;
	private float myLandWidth = 0;

	public PlaneLandingScript(PlanePart planePart) {
		super(planePart);
		myLandWidth = myPlane.getLandscape().getLand().getWidth();
	}

	protected void doStart() {
		myLastTimer = System.currentTimeMillis();
		myFlyInDistance = Math.abs(4000 * getActor().xSpeed / 1000);
		Actor2d actor = getActor();
		// The plane is shifted opposite to its heading, so it spends the fly-in distance
		// approaching from off to one side.
		actor.setX(getActor().getX() + (getActor().xSpeed > 0 ? -myFlyInDistance : myFlyInDistance));
		
		RsSoundManager manager = myPlane.getSoundManager();
		if (manager != null) {
			myLandingPlayer = new RsMediaPlayer(manager, "yolib/landing_full");
			// The sound starts silent; doTick raises the volume as the plane approaches.
			myLandingPlayer.setVolume(0);
			myLandingPlayer.setPlay(isPlay());
			myLandingPlayer.run(true);
		}
	}
	
	protected void doFinish() {
		if (myLandingPlayer != null) {
			myLandingPlayer.dispose();
			myLandingPlayer = null;
		}
	}
	
	protected void doPlay(boolean play) {
		super.doPlay(play);
		if (play)
			myLastTimer = System.currentTimeMillis();
		if (myLandingPlayer != null)
			myLandingPlayer.setPlay(play);
	}

	protected void doTick(Event event) {
		
		float vectorScale = myPlane.getVectorScale();
		Actor2d actor = getActor();
		
		long timer = System.currentTimeMillis();
		// Elapsed time comes from the system clock rather than the event, and is divided by
		// D.slowFactor.
		float deltaMs = (timer - myLastTimer) / D.slowFactor;
		myLastTimer = timer;
		float deltaX = actor.xSpeed * deltaMs / 1000;
		actor.setX(actor.getX() + deltaX);

		float pan = 0;
		float volume = 1;
		float angle = 0;
		// Comparing with == is reliable here because myState is only ever assigned these
		// constants.
		if (myState == STATE_FLY_IN) {
			float d;
			if (actor.xSpeed > 0)
				d = left - getActor().getX();
			else
				d = getActor().getX() - right;
			if (d < myFlyInDistance) {
				// d is the distance still to go before the near runway edge. For example, d=300 of
				// 600 gives volume 0.5, and the state switches to landing once d goes below 0.
				volume = 1 - d / myFlyInDistance;
			}
			else {
				volume = 1;
			}
			if (d < 0) {
				myState = STATE_LANDING;
			}
		}
		else if (myState == STATE_LANDING) {
			actor.setY(actor.getY() + deltaMs * actor.ySpeed / 1000);
			// The height still above yLand, over a span of 0 to 400 vector units, goes to
			// MathUtil.linearReflection with pitch bounds of 2 and 10 degrees.
			angle = MathUtil.linearReflection(yLand - actor.getY(), 0, 400 * vectorScale, 2, 10);
			if (actor.ySpeed < 20 * vectorScale)
				angle = 0;
			// Only a descending plane (ySpeed > 0) touches down. It is clamped to yLand so it
			// never sinks below the runway.
			if (actor.ySpeed > 0 && actor.getY() >= yLand) {
				actor.setY(yLand);
				myState = STATE_TAXI;
				onTouchDown ();
			}
		}
		else if (myState == STATE_TAXI) {
			float d;
			if (actor.xSpeed > 0)
				d = right - getActor().getX();
			else
				d = getActor().getX() - left;
			
			float dDown = 200 * vectorScale;
			if (d < dDown) {
				// The sound fades linearly over the last 200 vector units before the far edge.
				volume = d / dDown;
			}
			else {
				volume = 1;
			}
			
			if (d < 0) {
				// Returning here skips the rotation and sound updates for a script that has
				// already finished.
				finish();
				return;				
			}
			
			if (Float.isNaN(xTouch)) {
				xTouch = actor.getX();
				angle = 2;
			}
			else {
				// Pitch eases from 2 degrees toward 0 over 200 units of roll past the touch point.
				angle = MathUtil.linearReflection(Math.abs(actor.getX() - xTouch), 0, 200 * vectorScale, 2, 0);
			}
			
			if (Math.abs(actor.xSpeed) > 150 * vectorScale)
				actor.xSpeed *= 1 - 0.009f;
		}
		
		// The sign follows the direction of travel so the nose tilts up either way; degrees are
		// converted to radians.
		actor.setRotation((float)(deltaX > 0 ? -angle * Math.PI / 180 : angle * Math.PI / 180));
		
		if (myLandingPlayer != null) {
			float panK = 2;
			// Screen x of 0 gives a pan of -1, half the land width gives 0 and the full width
			// gives +1.
			pan = actor.getScreenX() * panK / myLandWidth - 1;
			myLandingPlayer.setPan(pan);

			double volumeK = 0.12;

			// The loop peaks at 0.12 of full volume.
			myLandingPlayer.setVolume((float)(volume * volumeK));
		}
		
	}
	
	private void onTouchDown() {
		RsSoundPool soundPool = myPlane.getHost().getSoundPool();
		if (soundPool != null) {
			RsSoundPool.Sound sound = soundPool.requestSound("yolib/tire_screech_1");
			// A single screech at touchdown, at volume 0.2, played only when the host has a sound
			// pool.
			sound.volume = 0.2f;
			sound.start();
		}
	}


}
