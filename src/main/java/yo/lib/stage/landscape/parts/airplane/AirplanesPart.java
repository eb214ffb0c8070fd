/*
 * Spawns airplanes that cross the landscape. A DelayScript on the stage ticker fires after a
 * random delay, spawns one plane and schedules the next, from attach until detach. Each plane gets
 * a random height, depth, tilt and side, is nested at its distance, and stays in myPlanes until
 * its onDisposed signal removes it. Detaching cancels the schedule and disposes every plane still
 * flying.
 */
package yo.lib.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.actor.Actor2dEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	
	/**
	 * Gap between spawns, from 5 seconds to 8 minutes, written in milliseconds.
	 */
	private static final Range DELAY_RANGE = new Range(5*1000, 8*60*1000);
    protected Range myDelayRange = null;
    protected DelayScript myDelayScript;

    private Airplane myDebugPlane;

    public Range yRange = new Range(500, 850);
    public Range distanceRange = new Range(400, 2500);
	public float identityDistance = 1000;
	public float identityScale = 0.25f;
	public int color = 12627081;
	
	private ArrayList<Airplane> myPlanes = new ArrayList<Airplane>();

	/**
	 * Ignores a finish that follows a cancel; otherwise each fired delay spawns one plane and
	 * starts the next delay, which keeps the chain going.
	 */
	private EventListener onDelay = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (myDelayScript.isCancelled()) return;
			spawn();
            scheduleSpawn();
		}
	};

    /**
     * Drops the plane from myPlanes when it is disposed, either after leaving the screen or from
     * doDetach.
     */
    private EventListener onPlaneDisposed = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Actor2dEvent planeEvent = (Actor2dEvent)event;
            LandscapeActor plane = (LandscapeActor)planeEvent.actor;
            plane.onDisposed.remove(onPlaneDisposed);
            int i = myPlanes.indexOf(plane);
            if (i == -1) D.severe("plane not found");
            else myPlanes.remove(i);
        }
    };

	
	public AirplanesPart() {
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void doInit() {
        Ticker ticker = getLandscape().getStageModel().ticker;
        // scheduleSpawn sets the real delay when the part attaches.
        myDelayScript = new DelayScript(1000);
        myDelayScript.setTicker(ticker);
        myDelayScript.onFinishSignal.add(onDelay);
        myDelayScript.setPlay(true);
	}

	protected void doDispose() {
        myDelayScript.onFinishSignal.remove(onDelay);
        myDelayScript = null;
	}
	
	@Override
	protected void doAttach() {
		scheduleSpawn();
		
	}
	
	@Override
	protected void doDetach() {
        if (myDelayScript.isRunning()) {
            myDelayScript.cancel();
        }
		// Always disposes the last plane: each dispose fires onPlaneDisposed, which removes that
		// plane, so the count taken before the loop empties the list.
		int n = myPlanes.size();
		for(int i = 0; i < n; i++)
			myPlanes.get(myPlanes.size()-1).dispose();
	}		
	
	protected void scheduleSpawn() {
        // Cancels a pending delay first so only one spawn is queued.
        if (myDelayScript.isRunning()) {
            myDelayScript.cancel();
        }
		long delay = RandomUtil.rangeLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}
	

	@Override
	protected boolean doSpecialEvent(String event) {
        boolean handled = false;
        if (RsUtil.equal(event, "spawnAirplane")) {
            spawn();
            handled = true;
        }
		return handled;
	}
	
	public void spawn() {

        float y = RandomUtil.range(yRange);
		float yy = getVectorScale() * y;

        DisplayObjectContainer content = (DisplayObjectContainer)myLandscape.getYoStage().getCoreTextures().aircraftsTask.getSpriteTree().buildDobForKey("AirplaneMc");
        Airplane plane = new Airplane(myLandscape, content);
        plane.setColor(color);

        plane.identityDistance = identityDistance;
        plane.identityScale = identityScale;
        // Scale shrinks with depth as identityDistance / distance * identityScale, for example
        // 1000 / 2000 * 0.25 = 0.125, or 0.625 at the nearest distance of 400.
        plane.distance = RandomUtil.range(distanceRange);
        //to set distance earily
        plane.setScale(plane.identityDistance / plane.distance * plane.identityScale);
        plane.autoSizeAndHitArea();

		plane.speed = 0.07f * getVectorScale();
		plane.manualRotationSpeed = (float)Math.PI / 24.0F;
		plane.setRotation(0);
		// About 30% of planes get a random tilt between -5 and 5 degrees, converted to radians.
		if (Math.random() < 0.3)
		{
			plane.setRotation((float)(Math.PI * RandomUtil.range2(-5, 5) / 180));
		}
		// Direction 2 starts half a width left of the land and flies right; direction 1 starts
		// half a width past the right edge and flies left, matching Airplane.tick.
		plane.setDirection(Math.random() < 0.5 ? 1 : 2);
		plane.setX(plane.getDirection() == 2 ? -plane.getWidth()/2 : myLandscape.getLand().getWidth() + plane.getWidth()/2);
		plane.setY(yy);

        DisplayObjectContainer parent = getContentDob();
        myLandscape.nestAtDistance(parent, plane, plane.distance);

		myDebugPlane = plane;

        // Tracked so doDetach can dispose it; onPlaneDisposed removes it again.
        plane.onDisposed.add(onPlaneDisposed);
        myPlanes.add(plane);
	}	
	


}
