/*
 * Spawns animated planes over an airport scene: timed flights that either take off or land along
 * the runway line, and slower taxiing planes on a separate lane. Two timers drive this. Attaching
 * or starting play schedules both timers. The flight tick picks takeoff or landing at random, and
 * the flight's finish callback disposes the plane and reschedules the next flight. The taxi tick
 * spawns a plane and reschedules itself at once. Each spawn adds a PlanePart with a random symbol
 * to a child part, places it off one edge and runs a script that moves it across the land width.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.sound.RsSoundPool;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;

public class PlanesPart extends LandscapePart {
	private static final boolean DEBUG_BAN_SPAWN = false;
	private static final float FPS = 100;
	private static final float RUNAWAY_Y = 18;
	private static final float TAXI_WAY_Y = 5;

	/**
	 * addRandomPlane picks uniformly among these symbols, so each has a one-in-four chance.
	 */
	public static final String[] PLANE_SYMBOL_NAMES = new String[] { "Aerobus1", "Aerobus2", "Aerobus3", "Boing1" };

	/**
	 * Static counter shared by all instances, so actor names such as plane0_mc and plane1_mc stay
	 * unique.
	 */
	private static long ourCounter = 0;

	private SpriteTreeLoadTask myPreloadTask;
	private RsSoundPool mySoundPool;

	private EventListener tickSpawnFlight = new EventListener() {
		public void onEvent(Event event) {
			spawnFlight();
		}
	};
	/**
	 * The wind decides the takeoff direction. Flying left starts the plane past the right edge
	 * with its speed negated. The bounds sit half a plane width beyond each edge, so the plane is
	 * fully off screen at both ends.
	 */
	private Runnable spawnTakeoff = new Runnable() {
		public void run() {
			PlanePart plane = addRandomPlane(myTakeOffPart);
			if (plane == null) return;
			Actor2d actor = plane.getActor();
			boolean toLeft = toFlyLeft();
			actor.setScaleX(-1);
			actor.setX(-actor.getWidth()/2);
			actor.setY(RUNAWAY_Y*getVectorScale());
			actor.setFlipX(toLeft);
			actor.xSpeed = 595*getVectorScale();
			actor.ySpeed = 0;
			if (toLeft) {
				actor.setX(myLandscape.getLand().getWidth()+actor.getWidth()/2);
				actor.xSpeed = -actor.xSpeed;
			}
			PlaneTakeoffScript script = new PlaneTakeoffScript(plane);
			script.getTimer().setDelay(10);
			script.left = -actor.getWidth()/2;
			float screenWidth = myLandscape.getLand().getWidth();
			script.right = screenWidth+actor.getWidth()/2;
			script.takeoffDistance = 400*getVectorScale();
			script.onFinishCallback = onTakeoffFinish;
			plane.runScript(script);
		}
	};
	/**
	 * The next flight is scheduled only once this one ends, so timed flights follow one another
	 * instead of overlapping.
	 */
	private Script.Callback onTakeoffFinish = new Script.Callback() {
		public void onEvent(Script script) {
			PlanePart plane = ((PlaneScript)script).getPlane();
			plane.dispose();
			scheduleSpawnFlight();
		}
	};
	private Runnable spawnLanding = new Runnable() {
		public void run() {
			PlanePart plane = addRandomPlane(myTakeOffPart);
			if (plane == null) return;
			Actor2d actor = plane.getActor();
			boolean toLeft = toFlyLeft();
			actor.setScaleX(-1);
			actor.setX(-actor.getWidth()/2);
			// Starts between 50 and 120 scaled units below the runway value. The positive ySpeed
			// then carries it toward yLand.
			actor.setY((float)(RUNAWAY_Y-(50+70*Math.random())*getVectorScale()));
			actor.setFlipX(toLeft);
			// At a vector scale of 1, small planes move at 262.5 units per second-scale step and
			// others at 350.
			actor.xSpeed = plane.isSmall()?1.5f*250*0.7f*getVectorScale():2*250*0.7f*getVectorScale();
			actor.ySpeed = 56*getVectorScale();
			if (toLeft) {
				actor.setX(myLandscape.getLand().getWidth()+actor.getWidth()/2);
				actor.xSpeed = -actor.xSpeed;
			}
			PlaneLandingScript script = new PlaneLandingScript(plane);
			script.getTimer().setDelay(10);
			// The left bound is pushed 200 scaled units further out than the takeoff bound.
			script.left =-actor.getWidth()/2-200*getVectorScale();
			float screenWidth = myLandscape.getLand().getWidth();
			script.right = screenWidth+actor.getWidth()/2;
			script.yLand = RUNAWAY_Y*getVectorScale();
			script.onFinishCallback = onLandingFinish;
			plane.runScript(script);
		}
	};
	private Script.Callback onLandingFinish = new Script.Callback() {
		public void onEvent(Script script) {
			PlanePart plane = ((PlaneScript)script).getPlane();
			plane.dispose();
			scheduleSpawnFlight();
		}
	};
	/**
	 * Reschedules right after spawning, so taxi spawns do not wait for the previous plane to
	 * finish.
	 */
	private EventListener tickSpawnTaxi = new EventListener() {
		public void onEvent(Event event) {
			callSpawnFunction(spawnTaxi);
			scheduleSpawnTaxi();
		}
	};
	private Runnable spawnTaxi = new Runnable() {
		public void run() {
			PlanePart plane = addRandomPlane(myTaxiPart);
			if (plane == null) return;
			Actor2d actor = plane.getActor();
			// Taxiing planes are drawn at two-thirds size and mirrored like the flights.
			actor.setScaleX(-2/3f);
			actor.setScaleY(2/3f);

			// Taxi direction is a coin flip, not tied to the wind.
			boolean toLeft = Math.random()<0.5?true:false;
			// The same offset extends the run beyond each edge and sets the distance over which
			// the sound fades.
			float xOffset = 100*getVectorScale();
			ActorHorizontalRunScript script = new ActorHorizontalRunScript(actor);
			script.left = -actor.getWidth()/2-xOffset;
			script.right = myLandscape.getLand().getWidth()+actor.getWidth()/2+xOffset;
			script.soundScreenWidth = myLandscape.getLand().getWidth();
			script.soundFadeDistance = xOffset;
			actor.setX(script.left);
			actor.xSpeed = 80*getVectorScale();
			if (toLeft) {
				actor.setX(script.right);
				actor.xSpeed = -actor.xSpeed;
			}
			actor.setY(TAXI_WAY_Y*getVectorScale());
			actor.setFlipX(toLeft);
			script.onFinishCallback = onTaxiFinish;
			plane.runScript(script);
		}
	};
	private Script.Callback onTaxiFinish = new Script.Callback() {
		public void onEvent(Script script) {
			ActorHorizontalRunScript actorScript = (ActorHorizontalRunScript)script;
			Actor2d actor = actorScript.getActor();
			// The owning PlanePart is read back from the actor's data field.
			PlanePart plane = (PlanePart)actor.data;
			plane.dispose();
		}
	};

	private int mySpawnIndex = 0;
	private boolean myIsFirstSpawn = true;
	private Timer mySpawnFlightTimer = new Timer(1000, 1);
	private Timer mySpawnTaxiTimer = new Timer(1000, 1);
	private LandscapePart myTaxiPart;
	private LandscapePart myTakeOffPart;

	/**
	 * Taxi planes and flights go into separate child parts.
	 */
	public PlanesPart(String name, String mcName) {
		super(name, mcName);
		myTaxiPart = new LandscapePart("taxi_mc");
		add(myTaxiPart);
		myTakeOffPart = new LandscapePart("take_off");
		add(myTakeOffPart);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		String uri = myLandscape.getTextureDir()+"/planes";
		myPreloadTask = new SimpleSpriteTreeLoadTask(stage.getRenderer(), uri); 
		task.add(myPreloadTask);
	}

	@Override
	protected void doInit() {
		if (getSoundManager() != null) {
			mySoundPool = new RsSoundPool(getSoundManager());
		}
	}

	@Override
	protected void doDispose() {
		if (mySoundPool != null) {
			mySoundPool.dispose();
		}

		// Cancels a load still in progress and frees its sprite tree. Clearing the field makes
		// getSpriteTree return null afterwards.
		if (myPreloadTask != null) {
			if (myPreloadTask.isRunning()) {
				myPreloadTask.cancel();
			}
			SpriteTree spriteTree = myPreloadTask.getSpriteTree();
			if (spriteTree != null) {
				spriteTree.dispose();
			}
			myPreloadTask = null;
		}
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doAttach() {
		// Resetting these makes the first flight after attach come after 1000 ms.
		myIsFirstSpawn = true;
		mySpawnIndex = 0;
		if (isPlay()) {
			scheduleSpawnFlight();
			scheduleSpawnTaxi();
		}
		// Detach removes these listeners and stops both timers, which undoes this step.
		mySpawnFlightTimer.onTick.add(tickSpawnFlight);
		mySpawnTaxiTimer.onTick.add(tickSpawnTaxi);
	}

	@Override
	protected void doDetach() {
		mySpawnFlightTimer.onTick.remove(tickSpawnFlight);
		mySpawnTaxiTimer.onTick.remove(tickSpawnTaxi);
		mySpawnFlightTimer.stop();
		mySpawnTaxiTimer.stop();
	}

	@Override
	protected void doPlay(boolean play) {
		if (mySoundPool != null) {
			mySoundPool.setPlay(play);
		}
		
		if (play) {
			scheduleSpawnFlight();
			scheduleSpawnTaxi();
		}
		else {
			mySpawnFlightTimer.stop();
			mySpawnTaxiTimer.stop();
		}
	}

	@Override
	protected boolean doSpecialEvent(String eventName) {
		boolean res = true;
		if (RsUtil.equal(eventName, "q")) {
			callSpawnFunction(spawnTakeoff);
		}
		else if (RsUtil.equal(eventName, "w")) {
			callSpawnFunction(spawnLanding);
		}
		else if (RsUtil.equal(eventName, "e")) {
			callSpawnFunction(spawnTaxi);
		}
		else {
			res = false;
		}
		
		return res;
	}

	private void spawnFlight() {
		// Counts flights. Once the count passes five, the flight and taxi delays switch ranges.
		mySpawnIndex++;
		if (Math.random()<0.5) {
			callSpawnFunction(spawnTakeoff);
		}
		else {
			callSpawnFunction(spawnLanding);
		}
	}

	private boolean toFlyLeft() {
		// Positive 2D wind speed means the plane flies left.
		return stageModel.getWindSpeed2d()>0?true:false;
	}

	private void scheduleSpawnFlight() {
		// In screen-shooting mode nothing is scheduled.
		if (D.SCREEN_SHOOTING) return;
		
		long delay;
		// For example, the first call uses 1000 ms. While the index is 0 to 5 the delay is a
		// random 5 to 20 s, and from index 6 on it is 20 to 60 s.
		delay = (long)RandomUtil.range2(5000, 20000);
		if (mySpawnIndex>5) {
			delay = (long)RandomUtil.range2(20000, 60000);
		}
		if (myIsFirstSpawn) {
			myIsFirstSpawn = false;
			delay = 1000;
		}
		
		if (DEBUG_BAN_SPAWN) return;
		
		mySpawnFlightTimer.setDelay(delay);
		mySpawnFlightTimer.start();
	}

	private void scheduleSpawnTaxi() {
		if (D.SCREEN_SHOOTING) return;

		long delay;
		// The taxi delay is 30 to 120 s, narrowed to 20 to 60 s after the sixth flight.
		delay = (long)RandomUtil.range2(30000, 120000);
		if (mySpawnIndex>5) {
			delay = (long)RandomUtil.range2(20000, 60000);
		}

		if (DEBUG_BAN_SPAWN) return;

		mySpawnTaxiTimer.setDelay(delay);
		mySpawnTaxiTimer.start();
	}

	private PlanePart addRandomPlane(LandscapePart part) {
		// Gives an index from 0 to 3 for the four symbols.
		int i = (int)Math.floor(Math.random()*PLANE_SYMBOL_NAMES.length);
		String symbolName = PLANE_SYMBOL_NAMES[i];
		String instanceName = "plane"+(ourCounter++)+"_mc";
		PlanePart plane = new PlanePart(symbolName);
		part.add(plane);
		Actor2d actor = plane.getActor();
		// Without an actor the plane is detached and null is returned. Every spawn routine then
		// returns early.
		if (actor == null) {
			part.remove(plane);
			plane = null;
		}
		else {
			actor.name = instanceName;
		}
		return plane;
	}
	
	private void callSpawnFunction(Runnable spawn) {
		spawn.run();
	}
	
	/**
	 * Returns null before the preload task exists or after dispose.
	 */
	public SpriteTree getSpriteTree() {
		return myPreloadTask == null ? null : myPreloadTask.getSpriteTree();
	}
	
	public LandscapePart getTakeOffPart() {
		return myTakeOffPart;
	}
	public RsSoundPool getSoundPool() {
		return mySoundPool;
	}
}
