/*
 * Drives a cat between walking and sitting. doStart hooks the creature's control-point event and
 * starts a ProfileWalkScript sub-script. doTick counts down timers in dt units, using -1 as
 * "inactive". When the sit-request timer expires, the cat slows to STOP_SPEED. It sits once
 * targetSpeed becomes NaN, then later turns around, switches pose or walks again. At a control
 * point past left or right in the direction of travel, the script finishes and unhooks the
 * listener.
 */
package yo.lib.town.cat;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.CreatureScript;
import yo.lib.town.creature.ProfileWalkScript;

public class CatBrowseScript extends CreatureScript {
	private final static int IDLE = 0;
	private final static int WALK = 1;
	private final static int SIT = 2;
	private final static Range SIT_REQUEST_TIME_RANGE = new Range(1000, 60000);
	private final static Range SIT_TIME_RANGE = new Range(500, 15000);
	private final static Range SPEED_CHANGE_TIME_RANGE = new Range(1000, 15000);
	private final static float STOP_SPEED = 0.02f;

	/**
	 * Horizontal bounds in the creature's x coordinates. The script ends only at a control point
	 * beyond right while heading right, or beyond left while heading left.
	 */
	public float left;
	public float right;
	private ProfileWalkScript myWalkScript;
	private int myState = IDLE;
	private float mySitRequestTimer = -1.0f;
	private boolean mySitPending = false;
	private float mySitTimer = -1.0f;
	private float mySpeedChangeTimer = -1.0f;
	
	private EventListener onControlPoint = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			float signX = myCreature.getDirectionSign();
			// For example, with right = 500, a cat facing +1 that reaches a control point at x =
			// 510 finishes, while one facing -1 there does not.
			if(signX > 0 && myCreature.getX() > right || signX < 0 && myCreature.getX() < left) {
				exited();
			}
		}
	};

	public CatBrowseScript(Cat cat) {
		super(cat);
	}

	@Override
	protected void doStart() {		
		myCreature.onControlPoint.add(onControlPoint);
		enterWalk();
	}

	@Override
	protected void doFinish() {
		// Only WALK is reset. A script finishing in SIT keeps that state.
		if(myState == WALK) {
			myState = IDLE;
		}
		
		myCreature.onControlPoint.remove(onControlPoint);
	}
	
	private void exited() {
		finish();
	}

	private void enterWalk() {
		myState = WALK;
		ProfileWalkScript script = myWalkScript = new ProfileWalkScript(myCreature);
		// Resumes at the preferred speed, which the sit request saved from the speed the cat had
		// when it began to slow.
		myCreature.targetSpeed = myCreature.getPreferredSpeed();
		mySitRequestTimer = SIT_REQUEST_TIME_RANGE.randomise();
		mySpeedChangeTimer = SPEED_CHANGE_TIME_RANGE.randomise();
		runSubScript(script);
	}

	@Override
	protected void doTick(float dt) {
		if(myState == WALK) {
			// The sentinel is assigned exactly, so comparing with -1 is reliable. Once the request
			// fires, the else branch watches for the stop.
			if(mySitRequestTimer != -1) {
				mySitRequestTimer -= dt;
				if(mySitRequestTimer < 0) {
					mySitRequestTimer = -1;
					mySitPending = true;
					// Saves the current speed as preferred before slowing, so the next enterWalk
					// returns to it.
					myCreature.setPreferredSpeed(myCreature.getSpeed());
					myCreature.targetSpeed = STOP_SPEED * myCreature.vectorScale;

				}
			} 
			else if(mySitPending) {
				// This class never sets targetSpeed to NaN. The sit waits for the creature's own
				// code to do so.
				if(Float.isNaN(myCreature.targetSpeed)) {
					myWalkScript.cancel();
					mySitPending = false;
					enterSit();
				}
			}
			
			// Random speed changes are suppressed while the cat is slowing toward a sit, so they
			// cannot override STOP_SPEED.
			if(!mySitPending) {
				mySpeedChangeTimer -= dt;
				if(mySpeedChangeTimer < 0) {
					randomiseTargetSpeed();
					mySpeedChangeTimer = RandomUtil.range(SPEED_CHANGE_TIME_RANGE);
				}
			}			
		}
		else if(myState == SIT) {
			if(mySitTimer != -1) {
				mySitTimer -= dt;
				if(mySitTimer < 0) {
					mySitTimer = -1;
					// randomise next action
					if(Math.random() < 0.1f) {
						myCreature.setDirection(RsDirection.getOpposite(myCreature.getDirection()));
						mySitTimer = SIT_TIME_RANGE.randomise();
					}
					else if(Math.random() < 0.2f) {
						ArmatureBody body = myCreature.getBody();
						String armatureName = body.getCurrentArmature().name;
						armatureName = RsUtil.equal(armatureName, CatBody.SITDOWN) ? CatBody.SITUP : CatBody.SITDOWN;
						body.selectArmature(armatureName);
						mySitTimer = SIT_TIME_RANGE.randomise();
					}
					else
						enterWalk();
				}
			}
		}
	}

	private void randomiseTargetSpeed() {
		// The step is one eighth of Cat.SPEED_RANGE's width. The coin flip gives it a negative
		// sign when it matches isSlow, so each direction has probability one half.
		float s = Cat.SPEED_RANGE.getEnd() - Cat.SPEED_RANGE.getStart();
		float delta = s / 8;
		float speed = myCreature.getSpeed();
		float midSpeed = 0.04f * myCreature.vectorScale;
		boolean isSlow = (speed - midSpeed) < 0;
		boolean speedUp = (Math.random() < 0.5f);
		if(isSlow == speedUp)
			delta = -delta;
		// The step and the clamp bounds are scaled by vectorScale. For example, with a range of
		// 0.02–0.10 at scale 1, delta is 0.01, and a speed of 0.095 rising gives min(0.10, 0.105)
		// = 0.10.
		delta *= myCreature.vectorScale;
		float min = Cat.SPEED_RANGE.getStart() * myCreature.vectorScale;
		float max = Cat.SPEED_RANGE.getEnd() * myCreature.vectorScale;
		myCreature.targetSpeed = Math.min(max, Math.max(min, myCreature.getSpeed() + delta));
	}

	private void enterSit() {
		myState = SIT;
		
		ArmatureBody body = myCreature.getBody();
		body.setAnimationName("default");
		// SitUp and SitDown are equally likely. The "default" animation is set before the armature
		// is swapped.
		String armatureName = Math.random() < 0.5 ? CatBody.SITUP : CatBody.SITDOWN;
		myCreature.getBody().selectArmature(armatureName);
		mySitTimer = SIT_TIME_RANGE.randomise();
	}
	
	public void tapped() {
		// A tap wakes a sitting cat into a new walk. In every state it then sets preferred, target
		// and current speed to the top of SPEED_RANGE times vectorScale.
		if(myState == SIT)
			enterWalk();
		float speed = Cat.SPEED_RANGE.getEnd() * myCreature.vectorScale;
		myCreature.setPreferredSpeed(speed);
		myCreature.targetSpeed = speed;
		myCreature.setSpeed(speed);
	}
}
