/*
 * Keeps a changing set of cars on the runway. On attach it places one or two cars at random
 * positions mid-run. A spawn timer then adds a car at one land edge after a fresh delay of 10–20
 * s, and re-arms itself after each spawn. Pausing stops the timer; resuming re-arms it with a new
 * delay. Each car disposes itself through onCarRunFinish when its run ends, and detaching stops
 * the timer and removes every child.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CarsPart extends LandscapePart {
	/**
	 * The 1000 ms delay given here is replaced by randomiseSpawnTick before every start.
	 */
	private Timer mySpawnTimer = new Timer(1000, 1);
	
	/**
	 * Road baseline in vector units, multiplied by getVectorScale when placed.
	 */
	private static final float CARS_Y = 5;

	public CarsPart(String name, String filters) {
		super(name, filters);
		
	}

	
	protected void doAttach() {
		saturate();
        randomiseSpawnTick();
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	protected void doDetach() {
		mySpawnTimer.stop();
        mySpawnTimer.onTick.remove(tickSpawn);
		
		removeAll();	
	}
	
	protected void doPlay(boolean value) {
		if (!value)
			mySpawnTimer.stop();
		else {
			randomiseSpawnTick();
		}
	}
	
    private EventListener tickSpawn = new EventListener() {

        @Override
        public void onEvent(Event event) {
            // A spawn after detach is treated as a bug, because it would add children to a
            // detached part.
            if (!myIsAttached)
                throw new RuntimeException("CarsPart is not attached");
			entranceSpawn();
            randomiseSpawnTick();
        }
    };
	

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			update();
		}
		else if (delta.light) {
			updateLight();
		}
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		
	}

	
	private void saturate() {
		// Math.random()*2 floors to 0 or 1, so k is 1 or 2 cars.
		int k = (int)(1 + Math.floor(Math.random() * 2));
		for (int i = 0; i < k; i++) {
			randomSpawn();
		}
	}

	private CarPart randomSpawn() {
		float scale = getVectorScale();
		
		// create car
		CarPart part = new CarPart();
		add(part);
		final Actor2d actor = part.getActor();
		// getActor is null when the car symbol could not be built, so the part is removed again
		// and null is returned. Otherwise x is chosen from -w/2 up to L+w/2, so a car can start
		// half off either edge. For example, land L=1000 and width w=40 give -20 plus
		// floor(r*1040), which reaches at most 1019.
		if (actor == null) {
			remove(part);
			part = null;
		}
		else {
			// set speed
			actor.xSpeed = scale * randomiseCarSpeedPps();
		
			// set random x
			actor.setX(-actor.getWidth() / 2 + (float)Math.floor(Math.random() * (myLandscape.getLand().getWidth() + actor.getWidth())));
		
			// set y
			actor.setY(scale * CARS_Y);
		
			// set random direction
			if (Math.random() < 0.5) {
				// Half the cars drive leftward and are mirrored to face that way.
				actor.xSpeed = -actor.xSpeed;
				actor.setFlipX(true);		
			}
			
	    	part.startMotion();
		}
		
		return part;
	}
	
	/**
	 * The car starts just outside an edge, centred w/2 beyond it. For example, w=40 gives x=-20
	 * heading right, or L+20 heading left, so it drives into view.
	 */
	private CarPart entranceSpawn() {
		float scale = getVectorScale();
		
		// create car
		CarPart part = new CarPart();
		add(part);
		
		final Actor2d actor = part.getActor();
		
		if (actor == null) {
			remove(part);
			return null;
		}
		
		// set speed
		actor.xSpeed = randomiseCarSpeedPps() * scale;
	
		// set x
		actor.setX(-actor.getWidth() / 2);
		
		// set y
		actor.setY(scale * CARS_Y);
	
		// set direction
		if (Math.random() < 0.5) {
			actor.setX(myLandscape.getLand().getWidth() + actor.getWidth() / 2);
			actor.xSpeed = -actor.xSpeed;
			actor.setFlipX(true);		
		}
		
    	part.startMotion();
		
		return part;
	}

	void onCarRunFinish(CarPart carPart) {
		// Called by CarPart only when a run completes without being cancelled.
		carPart.dispose();
	}


    private float randomiseCarSpeedPps() {
        // The speed is 20 to 70 pixels per second before vector scaling.
        return (float)(20 + 50 * Math.random());
    }

    private void randomiseSpawnTick() {
        long delayMs = (long)RandomUtil.range2(10000, 20000);
        mySpawnTimer.setDelay(delayMs);
        // Reset before start, so the new countdown begins from zero rather than carrying over old
        // elapsed time.
        mySpawnTimer.reset();
        mySpawnTimer.start();
    }
}
