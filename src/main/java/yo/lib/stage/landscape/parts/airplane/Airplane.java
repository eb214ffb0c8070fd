/*
 * A plane actor that flies across the landscape along its rotation, moving faster or slower by
 * depth, and disposes itself once fully off screen. The first tap starts a loop state. In that
 * state tick speeds up the rotation toward a target and counts full turns past the starting angle.
 * It eases the rotation on the last pass through π and returns to idle after one to three turns.
 * Linear speed eases toward targetSpeed on every tick. Light changes and the tap listener are
 * hooked up in doAdded and removed in doRemoved.
 */
package yo.lib.stage.landscape.parts.airplane;

import rs.lib.D;
import rs.lib.RsDirection;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
	
	private static int ourCounter = 0;
	/**
	 * Only the first tap counts. The loop count is 3 for random values below 0.05 (5%), 2 from
	 * 0.05 to below 0.2 (15%), otherwise 1; the flight speed target rises to 3.5 to 5 times the
	 * current speed.
	 */
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(RsMotionEvent e) {
			if (myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = 0.0026179939F;
			rotationAcceleration = 1.7453293e-06F;
			targetSpeed = speed * RandomUtil.range2(3.5F, 5);
			myState = LOOP;
			// Normalised into 0..2π so tick can detect the return to this angle.
			myStartRotation = (float)((getRotation() + Math.PI*2) % (Math.PI*2)); 
			myLoopCount = 1;
			float rnd = (float)Math.random();
			if (rnd < 0.05)
				myLoopCount = 3;
			else if (rnd < 0.2)
				myLoopCount = 2;
		}
	};
	
	
    private EventListener onStageModelChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            DeltaEvent de = (DeltaEvent)event;
            if (isDisposed()) return;
            YoStageModelDelta delta = (YoStageModelDelta)de.delta;
            if (delta.all || delta.light) updateLight();
        }
    };
	
	public Signal onExit = new Signal();
	
	public static final String EVENT_EXIT = "exit";

	public static int IDLE = 0;
	protected int myState = IDLE;
	public static int LOOP = 1;

	public float speed = 0.05F;
	public float preferredSpeed = 0.05F;
	public float targetSpeed = 0.05F;
	public float acceleration = 0.00020000001F;
	
	public float manualRotationSpeed = 5;
	

	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = 1.7453293e-06F;
    public float identityDistance = 1000;
    public float identityScale = 0.25f;
	
	private boolean myLoopSeen = false;
	private float myStartRotation;
	private int myLoopCount = 0;
	
	private TapListener myTapListener;

	public Airplane(Landscape landscape, DisplayObjectContainer dob) {
		super(landscape, dob);

        // The static counter gives each plane a distinct name.
        name = "airplane-" + (ourCounter++);
		setMcDirection(1);
		distance = 1000;
		setInteractive(true);

        myTapListener = new TapListener();
	}
	
	protected void doDispose() {
        if (isDisposed())
        {
            D.severe("Airplane.dispose(), already disposed, skipped");
            return;
        }

		super.doDispose();
	}
	
	protected void doAdded() {
        super.doAdded();
        if (myLandscape != null) myLandscape.getStageModel().onChange.add(onStageModelChange);

        myTapListener.add(this, onTap);

        updateLight();
	}
	
	protected void doRemoved() {
        if (myLandscape != null) myLandscape.getStageModel().onChange.remove(onStageModelChange);
        myTapListener.remove();

		super.doRemoved();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);

		boolean loop360 = false;
		if (rotationSpeed != 0) {
			float dr = -rotationSpeed * RsDirection.getSign(getDirection()) * dt;
			float rot0 = (float)((getRotation() + Math.PI*2) % (Math.PI*2));
			float rot1 = (float)((rot0 + dr + Math.PI*2) % (Math.PI*2));
			// A full turn is detected when this step crosses or lands on myStartRotation; crossing
			// π on the final loop lowers the rotation target speed and acceleration, easing out
			// the last half turn.
			loop360 = MathUtil.isBetweenAngles(rot0, rot1, myStartRotation, dr < 0) || rot1 == myStartRotation;
			boolean loop180 = MathUtil.isBetweenAngles(rot0, rot1, (float)Math.PI, dr < 0) || rot1 == (float)Math.PI;
			if(loop180 && myLoopCount == 1)
			{
				rotationTargetSpeed = 0.0006981317F;
				rotationAcceleration = 1.0471975e-06F;
			}
			setRotation(rot1);
		}
		
		if (myState == LOOP) {
			// Steps toward the target without overshoot: if the step would pass the target, the
			// product is not positive and the speed snaps to the target.
			if (rotationSpeed != rotationTargetSpeed) {
				float acc = rotationSpeed < rotationTargetSpeed ? rotationAcceleration : -rotationAcceleration;
				acc *= dt;
				if ((rotationTargetSpeed - (rotationSpeed + acc)) * acc > 0)
				{
					rotationSpeed += acc;
				}
				else
				{
					rotationSpeed = rotationTargetSpeed; 
				}
			}
			// Each completed turn lowers the count; at zero the plane stops rotating and goes
			// idle; with one turn left there is a 50% chance of raising targetSpeed by a further
			// 20%.
			if (loop360)
			{
				myLoopCount--;
				if (myLoopCount == 0) {
					myState = IDLE;
					rotationSpeed = 0;
					rotationTargetSpeed = 0;
				}
				else {
					if (Math.random() < 0.5 && myLoopCount == 1)
					{
						targetSpeed *= 1.2;
					}
				}
			}
		}
		
		if (speed != targetSpeed) {
			float acc = speed < targetSpeed ? acceleration : -acceleration;
			acc *= dt;
			// Example with dt 16: acc = 0.0002 * 16 = 0.0032; going from speed 0.058 toward 0.06
			// the step would reach 0.0612, past the target, so speed is set to 0.06.
			if ((targetSpeed - (speed + acc)) * acc > 0)
				speed += acc;
			else
				speed = targetSpeed;
		}

		// Movement is scaled by identityDistance / distance, so a plane at 2000 with
		// identityDistance 1000 moves half as far per tick.
		float distanceRatio = identityDistance/distance;
		float rot = getRotation();
		
		// Direction 2 turns the heading by π: at rotation 0, direction 1 moves toward negative x
		// and direction 2 toward positive x.
		if (getDirection() == 2)
			rot += Math.PI;
		
		float dy = (float)(-Math.sin(rot)) * speed * dt; 
		float dx = (float)(-Math.cos(rot)) * speed * dt * distanceRatio;
		dy *= distanceRatio;

		setX(getX()+dx);
		setY(getY()+dy);
		
		// Exit needs the whole width past the edge in the travel direction, and is not checked
		// while looping.
		if (dx < 0) {
			if (getX() + getWidth() < 0 && myState != LOOP) exited();
		}
		else {
			if (getX() - getWidth() > myLandscape.getWidth() && myState != LOOP) exited();
		}
	}

    protected void updateLight() {
        if (myLandscape != null)
        {
            // Light is sampled 1000 beyond the plane's own distance.
            float lightDistance = distance + 1000;
            float[] colorTransform = requestColorTransform();
            myLandscape.getStageModel().findColorTransform(colorTransform, lightDistance);
            applyColorTransform();
        }

    }	
	
	
	/**
	 * Manual steering by manualRotationSpeed, with the sign taken from the direction so the two
	 * facings are mirrored.
	 */
	public void up() {
		setRotation(getRotation()-manualRotationSpeed*RsDirection.getSign(getDirection()));
	}

	public void down() {
		setRotation(getRotation()+manualRotationSpeed*RsDirection.getSign(getDirection()));
	}

	@Override
	public void setColor(int value) {
		// Tints only the child named "color".
		DisplayObjectContainer dob = getContainer();
		dob.getChildByName("color").setColorLight(value);
	}
	

	public void exited() {
		dispose();
	}
	


}
