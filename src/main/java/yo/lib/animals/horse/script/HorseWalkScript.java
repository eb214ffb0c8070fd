/*
 * Walks the horse by running a HorseStepScript for the leg animation while a 33 ms timer moves it
 * along x. doStart decides through a SequenceScript whether a turn and start are needed, because
 * the requested direction differs or the target lies behind, or only a start, because firstLeg is
 * 0. startTrack then sets the speed and starts stepping. After each step checkTargetX finishes the
 * walk once the horse has passed the target. The walk also ends when the step script finishes.
 */
package yo.lib.animals.horse.script;

import rs.lib.D;
import rs.lib.display.MovieClipPlayer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

/**
 * 'step' script is wrapped by turn direction if required
 * 
 */
public class HorseWalkScript extends HorseScript {
	
	/**
	 * Built once in the constructor so setStepCount can configure it before start.
	 */
	private HorseStepScript myTrackScript;
	private Timer myTimer;
	private float myDx;
	/**
	 * NaN means no target, so the walk ends only through the step count or an outside finish or
	 * cancel.
	 */
	private float myTargetX = Float.NaN;
	/**
	 * 0 keeps the current direction; any other value is compared with the horse's direction to
	 * decide on a turn.
	 */
	public int direction = 0;

	public HorseWalkScript(Horse actor) {
		super(actor);
		myDx = 1;
		myTrackScript = new HorseStepScript(getHorse());
	}

	private Callback onSubScriptFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			startTrack();			
		}
	};

	private Callback handleStep = new Callback() {
		@Override
		public void onEvent(Script script) {
			checkTargetX();
		}
	};
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Horse h = getHorse();
			if (h.isDisposed()) {
				D.severeStackTrace("disposed, horse.script=" + h.getScript() + ", myTimer=" + myTimer);
			}
			else {
				if (h.getRole() == 1) {
					MovieClipPlayer t = myTrackScript.getTrack();
					int frame = t.getMc().getCurrentFrame();
					// the horse stays in place on these frames while its head is down
					if (h.headDown && 
							(frame < 15 ||
							frame >= 40 && frame <= 62 ||
							frame >= 90)) return;
				}
			
				h.setX(h.getX() + myDx);
			}
		}
	};

	private Callback onTrackScriptFinish = new Callback() {
		@Override
		public void onEvent(Script script) {
			if (myIsRunning) finish();
		}
	};

	@Override
	protected void doStart() {
		Horse h = getHorse();
		
		if (h.isDisposed()) D.severeStackTrace("disposed, horse.script=" + h.getScript() + ", myTimer=" + myTimer);
		else {
			myTimer = new Timer(33);
			myTimer.onTick.add(tick);
			
			SequenceScript script = new SequenceScript();
			boolean needsTurn = direction != 0 && h.getDirection() != direction;
			if (!Float.isNaN(myTargetX)) {
				// Direction 2 moves toward larger x. For example, a horse facing 2 at x=100 with
				// target 50 must turn.
				if (h.getDirection() == 2 && myTargetX < h.getX() || 
						h.getDirection() == 1 && myTargetX > h.getX()) {
					needsTurn = true;
				}
			}
			
			if (needsTurn) {
				script.add(new HorseTurnScript(getHorse()));
				script.add(new HorseStartScript(getHorse()));
			}
			else {
				// A firstLeg of 0 means the horse is standing, so it needs a start before
				// stepping.
				if (getHorse().firstLeg == 0) script.add(new HorseStartScript(h));
			}

			if (script.getLength() != 0) runSubScript(script, onSubScriptFinish);
			else startTrack();
		}
	}
	
	private void startTrack() {
		Horse h = getHorse();
		float v = 22;
		
		if (h.getRole() == 1) v = 15;
		
		if (h.headDown) { 
			v = 4;
		}

		v *= h.bodyScale;
		
		if (getHorse().getDirection() == 1) v = -v;
		
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.onStep = handleStep;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		// For example, v=22, bodyScale 1, a delay of 33 and a slowFactor of 1 give about 0.67 per
		// tick. myTimer already exists because doStart creates it before any path reaches here.
		myDx = v / (float)myTimer.getDelay() / D.slowFactor;
		validateTimer();
	}

	private void checkTargetX() {
		if (Float.isNaN(myTargetX)) return;
		
		Horse h = getHorse();
		if (getHorse().getDirection() == 1) {
			// Direction 1 moves toward smaller x, so the target is passed once x drops below it.
			if (h.getX() < myTargetX) finish();
		}
		else {
			if (h.getX() > myTargetX) finish();
		}
	}
	
	protected void doPlay(boolean isPlay) {
		// While the sub-script runs, the step script has not started, so play changes are not
		// forwarded to it or to the timer.
		if (myTrackScript.isRunning()) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}
	
	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}
	
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.onTick.remove(tick);
			myTimer.stop();
			myTimer = null;
		}
		
		if (myTrackScript.isRunning()) myTrackScript.cancel();
	}
	
	public void setStepCount(int stepCount) {
		myTrackScript.setStepCount(stepCount);
	}

	/**
	 * Set target x in world coordinates tha script should reach to finish (do not use screen coordinates).
	 * 
	 * @param x
	 */
	public void setTargetX(float x) {
		myTargetX = x;
	}

	/**
	 * Set target x in screen coordinates tha script should reach to finish. This method is for convenience.
	 * 
	 * @param x
	 */
	public void setTargetScreenX(float x) {
		// For example, a screen x of 200 with a zScale of 2 gives a world x of 100.
		x /= myActor.getZScale();
		setTargetX(x);
	}

}
