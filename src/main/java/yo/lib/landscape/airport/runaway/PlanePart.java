/*
 * Shows one plane built from a symbol in the sprite tree of the grandparent PlanesPart, and moves
 * it by whatever script runScript installs. doAttach hooks the stage ticker. Each tick blinks the
 * top light and advances the actor and the current script. updateLight re-tints the body by
 * distance and shows the top, tail, cabin and wing lights only when it is dark. The wing light is
 * red when the plane is flipped and green otherwise, and it is recoloured on every flip as well as
 * on light changes.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.script.Script;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart {
	private Actor2d myActor;
	private Script myScript;
	/**
	 * The key used to build the plane from the sprite tree; "Boing1" marks the small plane.
	 */
	private String mySymbolId; 
	
	public PlanePart(String id) {
		mySymbolId = id;
	}

	protected void doAttach() {
		// The ticker hook belongs to attach, separate from dob creation, and is removed again in
		// doDetach.
		stageModel.ticker.onTick.add(tick);
	}
	
	protected void doDetach () {
		stageModel.ticker.onTick.remove(tick);
		if (myScript != null) {
			myScript.cancel();
			myScript = null;
		}
	}
	
	protected void doAttachDob() {
		
		// The grandparent must be a PlanesPart whose sprite tree is already loaded; otherwise this
		// throws.
		PlanesPart planesPart = (PlanesPart)myParent.getParent();
		SpriteTree spriteTree = planesPart.getSpriteTree();
		if (spriteTree == null)
			throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
		
		DisplayObject container = spriteTree.buildDobForKey(mySymbolId);
		if (container == null) {
			// On failure only a log entry is written, myActor stays null and updateLight does
			// nothing.
			D.severe("PlanePart.doAttachDob() failed to create dob, symbolId=" + mySymbolId);
		}
		else {
			myActor = new Actor2d(container);
			// Back-reference so code that holds only the actor can reach this part.
			myActor.data = this;
			DisplayObjectContainer dobContainer = (DisplayObjectContainer)container;
			DisplayObject mc = dobContainer.getChildByName("topLight_mc");
			mc.setVisible(!mc.isVisible());
			myDob = myActor;
			Sprite body = (Sprite)dobContainer.getChildByName("body_mc");
			// The actor width is taken from the body sprite alone, not from the whole container
			// with its lights.
			myActor.setWidth(body.getWidth());
			myParent.getContentDob().addChild(myActor);
			// Flipping changes the wing light colour, so the lights are redone on every flip.
			myActor.onFlipX.add(onFlipX);
			updateLight();
		}
		
	}
	
	protected void doDetachDob() {
		// Detaches the dob from whatever container currently holds it.
		myDob.parent.removeChild(myDob);
	}

	protected void doPlay(boolean value) {
		if (myScript != null) myScript.setPlay(value);
	}
	
    private EventListener onFlipX = new EventListener() {
        public void onEvent(Event e) {
			updateLight();
        }
    };	
	
	
	protected void doStageModelChange(YoStageModelDelta deltas) {
		if (deltas.all || deltas.light) {
			updateLight();
		}
	}
	
	private EventListener tick = new EventListener() {
		
		public void onEvent(Event e) {
			float deltaTimeMs = stageModel.ticker.lastDeltaMs;
			
			// blink top light of main body
			if (!D.SCREEN_SHOOTING) {
				DisplayObjectContainer dobContainer = (DisplayObjectContainer)myActor.getContent();
				// With D.slowFactor 1, the light is on for the first 50 ms of every 1000 ms. The
				// blink is skipped while screen shooting, so the light keeps whatever state
				// updateLight set.
				dobContainer.getChildByName("topLight_mc").setVisible((double)System.currentTimeMillis() / D.slowFactor % 1000 < 50);
			}	
				
			myActor.tick(deltaTimeMs);
			if (myScript != null) myScript.tick(deltaTimeMs);
		}
	};


	private void updateLight() {
		
		if (myActor != null) {
			DisplayObjectContainer container = (DisplayObjectContainer)myActor.getContent();
			DisplayObject body = container.getChildByName("body_mc");
			DisplayObject topLight = container.getChildByName("topLight_mc");
			DisplayObject tailSpot = container.getChildByName("tailSpot_mc");
			DisplayObject cabinLight = container.getChildByName("cabinLight_mc");
			DisplayObject closeWingLight = container.getChildByName("closeWingLight_mc");
			
			// All the lights below are shown only when it is dark for a human.
			boolean showLights = stageModel.light.isDarkForHuman();

			setDistanceColorTransform(body, 200);
			float[] globalAdjust = Stage.getThreadInstance().v2;
			// Fills the shared per-thread v2 buffer with the "light" transform at distance 200;
			// the top light and wing light both reuse it below.
			stageModel.findColorTransform(globalAdjust, 200, "light");
			
			if (topLight != null) {
				topLight.setVisible(showLights);
				if (showLights)
					CtvUtil.fill(topLight, globalAdjust);
			}
			
			if (tailSpot != null) {
				tailSpot.setVisible(showLights);
				DisplayObject spotLight = ((DisplayObjectContainer)tailSpot).getChildByName("light_mc");
				DisplayObject spotMask = ((DisplayObjectContainer)tailSpot).getChildByName("mask_mc");
				// Only the tail spot container is shown; its light and mask children stay hidden.
				spotLight.setVisible(false);
				spotMask.setVisible(false);
			}	
			
			if (cabinLight != null) {
				cabinLight.setVisible(showLights);
				if (showLights)
					setDistanceColorTransform(cabinLight, 200, "light");
			}	
			
			{
				closeWingLight.setVisible(showLights);
				int primaryColor = getActor().isFlipX() ? 0xff0000 :  0x00ff00;
				// A fresh array is used so globalAdjust is left unchanged.
				float[] tmp = new float[globalAdjust.length];
				CtvUtil.colorTransform(tmp, primaryColor);
				CtvUtil.concatTransforms(tmp, globalAdjust);
				CtvUtil.fill(closeWingLight, tmp);
			}	
		}
	}

	public void runScript(Script script) {
		// Cancelling the old script means only one script ever drives the actor. The current play
		// state is passed on before start.
		if (myScript != null) myScript.cancel();
		myScript = script;
		script.setPlay(isPlay());
		script.start();
	}

	public Actor2d getActor() {
		return myActor;
	}

	public boolean isSmall() {
		return RsUtil.equal(mySymbolId, "Boing1");
	}

	public PlanesPart getHost() {
		// The same PlanesPart grandparent that doAttachDob requires.
		return (PlanesPart)myParent.getParent();
	}

	
}
