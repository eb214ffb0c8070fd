/*
 * Makes the horse fall under simulated gravity from an initial upward speed until its y passes
 * myGroundY, which ends the script. Preparation happens first: the horse stops walking and, if
 * headDirection asks, its head is moved. After that, fly() starts a 33 ms timer whose tick
 * integrates speed and position. wingsFlap kicks the speed upward and requests a run, and a fall
 * while running requests a stop. Both requests are applied only at the horse's next control point.
 * setGroundY should be called before the fall reaches ground, because the default ground is 0.
 */
package yo.lib.animals.horse.script;

import rs.lib.display.TrackScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {
	
	public int headDirection = 0;
	
	private static final float GRAVITY_A = 9.8f; 
	
	private Callback onSubScriptFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			fly();
		}
	};
	
	private EventListener onControlPoint = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			controlPoint();
		}
	};
	
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event ev) {
			long t = System.currentTimeMillis();
			// dt is wall-clock seconds since the previous tick, so a late tick moves the horse
			// further.
			float dt = (float)(t - myLastTimer) / 1000f;
			myLastTimer = t;
			float ya = 0;
			ya += GRAVITY_A;
			
			// Example: speed -2 and dt 0.033 gives a speed of about -1.968 and dy of about -1.30
			// px; negative y is upward.
			myYSpeed += ya * dt * 0.1f;
			float dy = myYSpeed * dt * 20f;
			Horse p = getHorse();
			p.setY(p.getY() + dy);
			// Once the horse moves down while running, a stop is requested instead of stopping at
			// once.
			if (dy > 0 && myRun) {
				myStopRequest = true;
			}
			// Clamps to the ground and ends the script, which removes the listeners in doFinish.
			if (getHorse().getY() > myGroundY) {
				getHorse().setY(myGroundY);
				finish();
			}
		}
	};
	
	
	
	private long myLastTimer;
	/**
	 * Starting upward speed; wingsFlap raises it to -5.
	 */
	private float myYSpeed = -2;
	private float myGroundY = 0;
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	private boolean myFly = false;
	private boolean myRun = false;
	private Timer myTimer = new Timer(33);

	public HorseFlyScript(Horse actor) {
		super(actor);
	}
	
	@Override
	protected void doStart() {
		SequenceScript s = new SequenceScript();
		// A lifted leg must be stopped and the head posed before the fall begins; with nothing to
		// do, flying starts at once.
		if (getHorse().firstLeg != 0) {
			s.add(new HorseStopScript(getHorse()));
		}
		if (headDirection != 0) {
			if (getHorse().headDown != (headDirection == 4)) {
				HorseHeadScript hhs = new HorseHeadScript(getHorse());
				hhs.direction = headDirection;
				s.add(hhs);
			}
		}
		if (s.getLength() != 0) {
			runSubScript(s, onSubScriptFinish);
		} else {
			fly();
		}
	}
	
	private void fly() {
		myTimer.onTick.add(tick);
		validateTimer();
		// Resets the clock so the first dt does not include the preparation time.
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.add(onControlPoint);
		myFly = true;
		run();
	}
	
	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
		myTimer.onTick.remove(tick);
		myTimer.stop();
		myTimer = null;
	}
	
	@Override
	protected void doPlay(boolean play) {
		if (play) {
			// On resume the clock is reset so the paused time is not integrated as one huge dt.
			myLastTimer = System.currentTimeMillis();
		}
		validateTimer();
	}
	
	private void controlPoint() {
		// Stop is handled before run, so if both are pending the horse ends up running again.
		if (myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if (myRunRequest) {
			myRunRequest = false;
			run();
		}
	}
	
	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}
	
	public void setGroundY(float y) {
		myGroundY = y;
	}
	
	public void wingsFlap() {
		if (myFly) {
			myYSpeed = -5;
			if (!myRun) {
				myRunRequest = true;
				// An idle actor gets the request applied at once instead of waiting for
				// onControlPoint.
				if (myActor.isIdle()) {
					controlPoint();
				}
			}
		}
	}
	
	private void run() {
		if (!myRun) {
			SequenceScript s = new SequenceScript();
			s.add(new HorseStartScript(getHorse()));
			HorseStepScript step = new HorseStepScript(getHorse());
			step.setFps(100);
			step.setStepCount(-1);
			s.add(step);
			// Marked before the sub-script runs, so repeated calls while running start nothing
			// new.
			myRun = true;
			runSubScript(s);
		}
	}
	
	private void stop() {
		if (myRun) {
			SequenceScript s = new SequenceScript();
			TrackScript ts = getHorse().createStopTrackScript();
			// firstLeg is cleared only if the stop track completed, not when it was cut short.
			ts.onFinishCallback = onStopTrackFinish;
			s.add(ts);
			s.add(new HorseStandIdleScript(getHorse()));
			myRun = false;
			runSubScript(s);
		}
	}
	
	private Callback onStopTrackFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			if (value.isComplete()) {
				getHorse().firstLeg = 0;
			}
		}
	};


}
