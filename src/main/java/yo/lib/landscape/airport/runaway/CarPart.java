/*
 * Shows one runway car that drives across the land width with an amber beacon light on its roof.
 * doAttachDob builds the actor and light and hooks the stage ticker. startMotion must come after
 * that, because it hands myActor to a horizontal run script. Each tick advances the actor, the
 * script and the light by the same delta. When a run ends without being cancelled, the car reports
 * to its parent CarsPart, which disposes it.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.actor.Actor2d;
import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.script.Script;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CarPart extends LandscapePart {
	public static final float SYMBOL_SCALE = 1;
	private Actor2d myActor;
	private BeaconLight myBeaconLight;
	private Script myScript;

	/**
	 * If the "RunawayCar" symbol cannot be built, nothing is created or hooked up, and getActor
	 * then returns null; CarsPart checks for that and drops the part.
	 */
	protected void doAttachDob() {
		DisplayObject dob = createDobForKey("RunawayCar");
		if (dob != null) {
			myActor = new Actor2d(dob);
			myDob = myActor;
			myCreatedDob = myActor;
			myParent.getContentDob().addChild(myActor);
			
			Sprite lamp = (Sprite) createDobForKey("BeaconLight_Lamp");
			Sprite lightRay = (Sprite)createDobForKey("BeaconLight_Ray");
			lightRay.filtering = 1;
			BeaconLight light = new BeaconLight(lamp, lightRay);
			myActor.addChild(light);
			light.name = "beaconLight_mc";
			light.setVectorScale(getVectorScale());
			light.setRayLength(106.66667f);
			light.setAngleDelta(20);
			myBeaconLight = light;
			// The lamp offset is given in vector units, so it keeps its place on the car at any
			// landscape scale.
			light.setY(-14 * getVectorScale());
			light.setScaleX(0.93333334f);
			light.setScaleY(0.93333334f);

			// This runs after myBeaconLight is assigned, because updateLight writes into the
			// light's ctv.
			updateLight();
			stageModel.ticker.onTick.add(tick);
		}
	}

	protected void doDetach () {
		// The listener is removed first, because tick calls into myScript, which is nulled just
		// below.
		stageModel.ticker.onTick.remove(tick);
		if (myScript != null) {
			myScript.cancel();
			myScript = null;
		}
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
		}
	}
	
	protected void doPlay(boolean value) {
		if (myScript != null) myScript.setPlay(value);
	}
	
	protected void doStageModelChange(YoStageModelDelta deltas) {
		if (deltas.all || deltas.light) {
			updateLight();
		}
	}
	
	private EventListener tick = new EventListener() {
		
		public void onEvent(Event e) {
			// One ticker delta drives all three, so the car, its run and the light's sweep stay in
			// step.
			float deltaTimeMs = stageModel.ticker.lastDeltaMs;
			
			myActor.tick(deltaTimeMs);
			myScript.tick(deltaTimeMs);
			myBeaconLight.tick(deltaTimeMs);
		}
	};


	/**
	 * The body gets a distance tint at 200. The beacon ctv is set to the amber colour 0xFFB834,
	 * then combined with the global "light" transform at distance 100. That transform is read into
	 * the stage's shared per-thread v2 buffer, so it is only valid until the next call. ctvUpdated
	 * must follow to apply the change.
	 */
	private void updateLight() {
		setDistanceColorTransform(myActor.getContent(), 200);
		
		float[] ctv = myBeaconLight.ctv;
		CtvUtil.colorTransform(ctv, 0xFFB834);
		
		float[] globalAdjust = Stage.getThreadInstance().v2;
		stageModel.findColorTransform(globalAdjust, 100, "light");
		CtvUtil.concatTransforms(ctv, globalAdjust);
		
		myBeaconLight.ctvUpdated();
	}	

	

	public void startMotion() {
		if (myScript != null) {
			// Cancelling the old run means only one script ever moves the actor.
			myScript.cancel();
		}
		ActorHorizontalRunScript script = new ActorHorizontalRunScript(myActor);
		script.left = 0;
		script.right = myLandscape.getLand().getWidth();
		myScript = script;
		script.setPlay(isPlay());
		script.onFinishCallback = onRunFinish;
		script.start();
	}

	private Script.Callback onRunFinish = new Script.Callback() {
		
		public void onEvent(Script script) {
			// The part's current script is checked. A run ended by cancel (from doDetach or a
			// restart) is therefore not reported, and the parent only disposes cars that finished
			// their run.
			if (!myScript.isCancelled())
				((CarsPart)myParent).onCarRunFinish(CarPart.this);
		}
	};

	public Actor2d getActor() {
		return myActor;
	}

	
}
