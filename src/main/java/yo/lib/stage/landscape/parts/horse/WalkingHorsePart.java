/*
 * Manages one horse in a landscape part: it places the horse on the stage content, walks it in,
 * lets it browse, turns it at closed borders of its walking area, and hands it back to the host
 * once it walks past an open entrance. doStart must run before doAttach, because it creates the
 * sound controller, hit area, timers and tap listener that attach, play and dispose use. An exit
 * timer walks the horse out after a random 10–15 minutes. It is stopped while playback is paused
 * or the horse is flying, and rescheduled afterwards. Taps play a sound, and a run of taps
 * escalates from a standing idle to flight. While myFlyScript or myTurnScript is non-null, border
 * checks on control points are skipped.
 */
package yo.lib.stage.landscape.parts.horse;

import rs.lib.D;
import rs.lib.RsDirection;
import rs.lib.display.TapListener;
import rs.lib.display.TargetAndAnchor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Stage;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.sound.RsPanProvider;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;
import yo.lib.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.animals.horse.script.HorseFlyScript;
import yo.lib.animals.horse.script.HorseHeadScript;
import yo.lib.animals.horse.script.HorseStandIdleScript;
import yo.lib.animals.horse.script.HorseTurnScript;
import yo.lib.animals.horse.script.HorseWalkScript;
import yo.lib.sound.HorseSoundController;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WalkingHorsePart extends LandscapePart {
	/**
	 * Used only when D.debug is on and the area has a left entrance: walkIn then always enters
	 * from the left and walks 500 units in instead of 100.
	 */
	public static Boolean DEBUG_WALK_IN = false;
	private WalkingHorsesPart myHost;
	private HorseWalkingArea myArea;
	private Horse myHorse;
	/**
	 * addHorse resets the name and color each time the horse is put on stage, so values set
	 * through the setters last only until then.
	 */
	private String myName = "Millie";
	private int myColor = 0xffffff;
	/**
	 * Read only in doStart, where it is multiplied by the vector scale, so it must be set before
	 * the part starts.
	 */
	private float myDistanceScale = 1;
	/**
	 * Counts taps in the current run; the reset timer zeroes it 5 seconds after the latest tap.
	 */
	private int myPressCount = 0;
	private Timer myResetPressCountTimer;
	private TapListener myTapListener = new TapListener();
	private HorseSoundController mySoundController;
	private HorseFlyScript myFlyScript;
	private float myStartFlyY;

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, MovieClip[] horseImages) {
		this(host, area, role, horseImages, null, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, MovieClip[] horseImages,
			String name) {
		this(host, area, role, horseImages, name, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, MovieClip[] horseImages,
			String name, String className) {
		super(name, className);
		myHost = host;
		myArea = area;
		// This distance is what updateLight passes to the stage model when it looks up the horse's
		// color transform.
		setDistance(1000);
		myHorse = new Horse(role, horseImages);
		myHorse.name = "horse";
	}

	@Override
	protected void doStart() {
		mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
		mySoundController.providePan = new RsPanProvider() {
			
			@Override
			public float run() {
				// Maps the horse's screen x linearly to a pan of -1..1: x = 0 gives -1, half the
				// landscape width gives 0, and the full width gives 1.
				return myHorse.getScreenX()/getLandscape().getWidth()*2 - 1;
			}
		};
		
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.bodyScale = getVectorScale();
		
		// The hit box is 50 body units square, centered on the horse's origin; with bodyScale 2 it
		// spans -50..50 on both axes.
		float w = 50 * myHorse.bodyScale;
		float h = 50 * myHorse.bodyScale;
		myHorse.hitArea = new Rectangle(-w/2, -h/2, w, h);
		
		// The 1000 ms delay is replaced by scheduleExit before every start.
		myExitTimer = new Timer(1000, 1);
		myExitTimer.onTick.add(tickExit);

		myResetPressCountTimer = new Timer(5000, 1);
		myResetPressCountTimer.onTick.add(tickResetPressCount);
		myTapListener.add(myHorse, onTap);
		myHorse.setInteractive(true);
		
	}

	private int myDisposeCount = 0;
	@Override
	protected void doDispose() {
		myDisposeCount++;
		// The sound controller, timers and tap registration exist only after doStart, so they are
		// released only when the part was started.
		if (myIsStarted) {
			try {
				myTapListener.remove();
			} catch(Exception e) {
				// If removing the tap listener throws, the counters are logged and the method
				// returns, skipping the rest of the disposal.
				D.severeStackTrace("myIsStarted=" + myIsStarted + ", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" + myDisposeCount);
				return;
			}
			mySoundController.dispose();
			mySoundController = null;
			myExitTimer.onTick.remove(tickExit);
			myResetPressCountTimer.onTick.remove(tickResetPressCount);
		}
		myHorse.dispose();
	}
	
	@Override
	protected void doAttach() {
		addHorse();
		// Play state is applied after the horse is added. The sound controller is started and the
		// exit scheduled only once the horse is on stage.
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}
	
	@Override
	protected void doDetach() {
		myExitTimer.stop();
		removeHorse();
	}
	
	@Override
	protected void doPlay(boolean value) {
		myHorse.setPlay(value);
		mySoundController.setPlay(value);
		// Pausing stops the exit countdown. Resuming draws a fresh random delay, but only if the
		// horse is on stage and not flying, because the end of a flight reschedules on its own.
		if (!value) {
			myExitTimer.stop();
		}
		else if (haveHorse() && myFlyScript == null) {
			scheduleExit();
		}
	}
	
	private void onPressFly() {
		// Taps during a flight flap the wings instead of starting a second flight.
		if (myFlyScript != null) {
			myFlyScript.wingsFlap();
			return;
		}
		
		myFlyScript = new HorseFlyScript(myHorse);
		myFlyScript.headDirection = 3;
		myStartFlyY = myHorse.getY();
		// The current y is passed as the ground level for the flight.
		myFlyScript.setGroundY(myHorse.getY());
		myFlyScript.onFinishCallback = onFlyScriptFinish;
		myHorse.runScriptSmooth(myFlyScript);
		
		// The exit countdown is held for the whole flight; onFlyScriptFinish schedules a new one.
		myExitTimer.stop();
	}
	
	private void addHorse() {
		if (!haveHorse()) {
			myName = "Millie";
			int color = 0xffffff;
			// On weekends the role-0 horse gets another name and tint; myColor then feeds the
			// color transform in updateLight.
			if (myHorse.getRole() == 0 && stageModel.momentModel.day.isWeekend()) {
				myName = "Billy";
				color = 0xBF9260;
			}
			myColor = color;
			TargetAndAnchor anchor = doRandomiseTargetAndAnchor();
			anchor.add(myHorse);
			myHorse.onControlPoint.add(onHorseControlPoint);
			updateLight();
		}
	}
	
	/**
	 * Subclasses can override this to choose the parent and anchor; the base version only sets the
	 * target to the content display object.
	 */
	protected TargetAndAnchor doRandomiseTargetAndAnchor() {
		TargetAndAnchor targetAndAnchor = new TargetAndAnchor();
		targetAndAnchor.target = getContentDob();
		return targetAndAnchor;
	}
	
	private void removeHorse() {
		if (haveHorse()) {
			myHorse.onControlPoint.remove(onHorseControlPoint);
			getContentDob().removeChild(myHorse);
		}
	}
	
	private boolean haveHorse() {
		// The horse counts as on stage exactly when it has a display parent.
		return myHorse.parent != null;
	}
	
	public void randomisePositionDirection() {
		if (myHorse == null) return;
		// A horse facing direction 1 is placed in the right half of the area and one facing
		// direction 2 in the left half, so each has room ahead. For borders 0 and 1000, direction
		// 1 gives x in 500..1000 before vector scaling.
		boolean isLeft = Math.random() < 0.5;
		myHorse.setDirection(isLeft ? 1 : 2);
		myHorse.headDown = true;
		float f = isLeft ? RandomUtil.range2(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2, myArea.rightBorder) : RandomUtil
				.range2(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2);
		myHorse.setX(f * getVectorScale());
	}
	
	private void turn() {
		// A running turn is cancelled before a new one starts. onTurnFinish clears myTurnScript
		// only for the current script, so a callback from a replaced turn cannot clear the new
		// one.
		if (myTurnScript != null) {
			myTurnScript.cancel();
		}

		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	private void exit() {
		myHost.onExit(this);
	}
	
	private void scheduleExit() {
		// Converts a random whole number of minutes to seconds: 12 gives 720 s, then 720000 ms for
		// the timer.
		float t = RandomUtil.rangeInt(10, 15) * 60;
		myExitTimer.setDelay((long) (t * 1000));
		myExitTimer.reset();
		myExitTimer.start();
	}
	
	void walkIn() {
		// With no left entrance the horse enters moving in direction 1. With both entrances the
		// direction is the opposite of a randomly picked side. With only a left entrance it enters
		// moving in direction 2.
		int direction = 0;
		if (!myArea.leftEntrance) {
			direction = 1;
		} else if (myArea.rightEntrance) {
			direction = RsDirection.getOpposite(randomiseEntrance());
		} else {
			direction = 2;
		}
		if (direction == 0) {
			D.severe("WalkingHorsePart.walkIn(), no entrance");
			return;
		}
		
		float target = 100;
		
		if (D.debug && DEBUG_WALK_IN && myArea.leftEntrance) {
			direction = 2;
			target = 500;
		}
		
		myHorse.setDirection(direction);
		float x = 0;
		if (direction == 2) {
			// The horse starts half a body width outside the border and walks 100 units inside.
			// For leftBorder 0 and bodyScale 2 it goes from -50 to 100, both multiplied by the
			// vector scale.
			x = myArea.leftBorder - 50 * myHorse.bodyScale / 2;
			target = myArea.leftBorder + target;
		} else {
			x = myArea.rightBorder + 50 * myHorse.bodyScale / 2;
			target = myArea.rightBorder - target;
		}
		myHorse.setScreenX( x * getVectorScale());
		myHorse.headDown = false;
		SequenceScript script = new SequenceScript();
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		walkScript.setTargetScreenX(target*getVectorScale());
		script.add(walkScript);
		script.add(new HorseBrowseScriptAlpha(myHorse));
		myHorse.runScript(script);
		scheduleExit();
	}
	
	public void walkOut() {
		int direction = randomiseEntrance();
		if (direction == 0) {
			D.severe("WalkingHorsePart.walkOut(), no entrance");
			return;
		}
		SequenceScript script = new SequenceScript();
		HorseHeadScript headScript = new HorseHeadScript(myHorse);
		headScript.direction = 4;
		script.add(headScript);
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		float x = 0;
		if (direction == 1) {
			// The target lies 1 unit beyond the threshold tested in onHorseControlPoint, so
			// reaching it triggers exit() on that side.
			x = myArea.leftBorder - 50 * myHorse.bodyScale / 2 - 1;
		} else {
			x = myArea.rightBorder + 50 * myHorse.bodyScale / 2 + 1;
		}
		walkScript.setTargetX(x * getVectorScale());
		script.add(walkScript);
		myHorse.runScriptSmooth(walkScript);
	}
	
	public void browse() {
		HorseBrowseScriptAlpha browseScript = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runScriptSmooth(browseScript);
	}
	
	// messages
	@Override
	protected void doStageModelChange(YoStageModelDelta deltaSet) {
		// A full or day change re-evaluates both life and light; a change to light alone only
		// re-tints the horse.
		if (deltaSet.all || deltaSet.day) update();
		else if (deltaSet.light) updateLight();
	}
	
	private void update() {
		updateLife();
		updateLight();
	}
	
	private void updateLife() {
		if (needSendAway() && haveHorse()) {
			walkOut();
		}
	}
	
	private void updateLight() {
		// A shared per-thread scratch array is filled with the transform for this distance, the
		// "ground" layer and myColor, then applied to the horse.
		float[] m = Stage.getThreadInstance().v;
		stageModel.findColorTransform(m, getDistance(), "ground", myColor);
		myHorse.setColorTransform(m);
	}
	
	private boolean needSendAway() {
		return false;
	}
	
	private int randomiseEntrance() {
		return Math.random() < 0.5 ? 1 : 2;
	}
	
	private Script.Callback onStandIdleFinish = new Script.Callback() {
		
		@Override
		public void onEvent(Script script) {
			// Browsing follows only a completed idle script, not a cancelled one.
			if (script.isComplete()) {
				browse();
			}
		}
	};
	
	private EventListener tickExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The timer only starts the walk out; the part leaves when onHorseControlPoint sees
			// the horse past an entrance.
			walkOut();
		}
	};
	
	private EventListener tickResetPressCount = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			myPressCount = 0;
		}
	};
	
	private EventListener onHorseControlPoint = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (myFlyScript != null || myTurnScript != null) return;
			
			// d is one body width of margin. Example with leftBorder 100 and both scales 1: a
			// closed left side makes the horse at x 140 turn, since 140 - 50 < 100.
			float d = 50 * myHorse.bodyScale;
			if (myHorse.getDirection() == 1) {
				if (myArea.leftEntrance) {
					if (myHorse.getScreenX() <= (myArea.leftBorder - 50 * myHorse.bodyScale / 2) * getVectorScale()) {
						exit();
					}
				} else if (myHorse.getScreenX() - d < myArea.leftBorder * getVectorScale()) {
					turn();
				}
			} else {
				if (myArea.rightEntrance) {
					if (myHorse.getScreenX() >= (myArea.rightBorder + 50 * myHorse.bodyScale / 2) * getVectorScale()) {
						exit();
					}
				} else if (myHorse.getScreenX() + d > myArea.rightBorder * getVectorScale()) {
					turn();
				}
			}
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		
		@Override
		public void handle(RsMotionEvent e) {
			String sample = null;
			if (myHorse.getRole() == 0) {
				// Role 0 neighs 5% of the time and snorts otherwise; other roles besides 1 pass a
				// null sample.
				sample = Math.random() < 0.05 ? RandomUtil.arrayValue(HorseSoundController.NEIGH) : RandomUtil.arrayValue(HorseSoundController.SNORT);
			} else if (myHorse.getRole() == 1) {
				sample = RandomUtil.arrayValue(HorseSoundController.MOO);
			}
			//sound
			mySoundController.startSound(sample);

			// Each tap restarts the 5-second window, so taps keep counting as long as each comes
			// within 5 s of the previous one.
			myResetPressCountTimer.reset();
			myResetPressCountTimer.start();
			myPressCount++;
			// The third tap in a run starts a flight, and any tap during a flight is forwarded to
			// it. The second tap only plays a sound.
			if (myPressCount > 2 || myFlyScript != null) {
				onPressFly();
			} else if (myPressCount == 1) {
				HorseStandIdleScript idleScript = new HorseStandIdleScript(myHorse);
				idleScript.headDirection = 3;
				idleScript.delay = 8000;
				idleScript.onFinishCallback = onStandIdleFinish;
				myHorse.runScriptSmooth(idleScript);
			}
		}
	};
	
	private Timer myExitTimer;
	private HorseTurnScript myTurnScript;
	

	private Script.Callback onFlyScriptFinish = new Script.Callback() {

		@Override
		public void onEvent(Script e) {
			if (e.isComplete()) {
				// Clearing the fly script restores border checks and exit scheduling, and the
				// count reset means the next flight again needs three taps.
				myFlyScript = null;
				myPressCount = 0;
				browse();
				scheduleExit();
			}
		}
	};
	
	private Script.Callback onTurnFinish = new Script.Callback() {
		
		@Override
		public void onEvent(Script e) {
			if (e == myTurnScript) {
				myTurnScript = null;
			}
			if (e.isComplete()) {
				browse();
			}
		}
	};
	
	public Horse getHorse() {
		return myHorse;
	}

	public void setDistanceScale(float scale) {
		myDistanceScale = scale;
	}
	
	public void setName(String name) {
		myName = name;
	}
	
	public String getName() {
		return myName;
	}
	
	public void setColor(int color) {
		myColor = color;
	}
	
	public HorseWalkingArea getArea() {
		return myArea;
	}
}
