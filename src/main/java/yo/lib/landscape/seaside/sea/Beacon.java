/*
 * Lighthouse part whose rotating spotlight exists only while the light model says it is dark for
 * humans. On attach and on every light change, update() creates or disposes the spotlight and
 * recolours the body and the ray by distance. The spotlight is added to the beacon's parent
 * container and follows the beacon's position through layoutSpotlight, which also runs on each
 * parallax update. While play is on, the ticker feeds frame time to the spotlight.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Beacon extends LandscapePart {
	private static final float SPOTLIGHT_OFFSET_X = 3;
	private static final float SPOTLIGHT_OFFSET_Y = 5;
	private BeaconLight mySpotlight;
	/**
	 * The spotlight can be absent during ticks, for example in daylight, hence the null check.
	 */
	private EventListener tick = new EventListener () {
		public void onEvent(Event carrier) {
			float msec = stageModel.ticker.lastDeltaMs;
			if (mySpotlight != null) mySpotlight.tick(msec);
		}};
		
	private boolean myIsPlay = true;
		
	public Beacon() {
		super("beacon_mc");
	}
	
	protected void doAttach() {
		update();
		// The ticker subscription depends on the play flag at attach time; setPlay does not change
		// it afterwards.
		if (myIsPlay) stageModel.ticker.onTick.add(tick);
	}
	
	protected void doDetach() {
		if (myIsPlay) stageModel.ticker.onTick.remove(tick);
		if (mySpotlight != null) {
			mySpotlight.dispose();
			mySpotlight = null;
		}
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) update();
	}
	
	protected void doReflectParallax() {
		super.doReflectParallax();
		layoutSpotlight();
	}
	
	private void update() {
		updateSpotlightLife();
		updateLight();
	}
	
	private void updateSpotlightLife() {
		boolean needSpotlight = stageModel.light.isDarkForHuman();
		boolean spotlightExists = mySpotlight != null;
		// Creation or disposal happens only when the need differs from the current state, so
		// repeated updates are idempotent.
		if (spotlightExists != needSpotlight) {
			if (needSpotlight) {
				mySpotlight = createSpotlight();
				layoutSpotlight();
			}
			else {
				mySpotlight.dispose();
				mySpotlight = null;
			}
		}		
	}
	
	/**
	 * NaN means no fixed angle, so each new spotlight starts at a random angle from 0 to 360
	 * degrees.
	 */
	private float myAngle = Float.NaN;
	
	private BeaconLight createSpotlight() {
		// The spotlight is a sibling of the beacon in its parent container, so its coordinates are
		// those of the beacon dob plus offsets.
		DisplayObjectContainer lightContainer = getDob().parent;
		Sprite lamp = (Sprite)createDobForKey("BeaconLight_Lamp");
		Sprite light = (Sprite)createDobForKey("BeaconLight_Ray");
		light.filtering = 1;
		BeaconLight spot = new BeaconLight(lamp, light);
		lightContainer.addChild(spot);
		spot.setVectorScale(getVectorScale());
		spot.setRayLength(450 * getVectorScale());
		float angle = myAngle;
		if (Float.isNaN(angle)) angle = (float)(Math.random() * 360);
		spot.setAngle(angle);
		
		float scale = 0.4f;
		spot.setScaleX(scale);
		spot.setScaleY(scale);
		
		return spot;
	}
	
	private void updateLight() {
		// The body uses the third steep distance and the spotlight the first, each taken from
		// Sea's table.
		setDistanceColorTransform(getContentDob().getChildByName("body_mc"), Sea.STEEP_DISTANCE[2]);
		
		if (mySpotlight != null) {
			float[] ctv = mySpotlight.ctv;
			stageModel.findColorTransform(ctv, Sea.STEEP_DISTANCE[0], "light");
			// The colour values are written into the spotlight's own array, and ctvUpdated applies
			// them.
			mySpotlight.ctvUpdated();
		}
	}	

	private void layoutSpotlight() {
		if (mySpotlight != null) {
			mySpotlight.setX(getDob().getX() + SPOTLIGHT_OFFSET_X * getVectorScale());
			mySpotlight.setY(getDob().getY() + SPOTLIGHT_OFFSET_Y * getVectorScale());
		}
	}

	
	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public void setAngle(float value) {
		myAngle = value;
	}
	
}
