/*
 * Animates seven palm clips, palm1_mc to palm7_mc, each wrapped in a Palm that owns a
 * VerticalStick and a PalmMotion. A DynamicWindModel bound to the stage model signals wind
 * changes. Each change pushes a force into every stick and the 2d wind speed into every motion.
 * Play state goes to the wind model, the sticks and the motions together, and light changes retint
 * all palms with one color transform. Palms exist only between attach and detach, and outside that
 * window the array is empty.
 */
package yo.lib.landscape.seaside.village;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class Palms extends LandscapePart {
	private static final int PALM_COUNT = 7;
	private DynamicWindModel myWindModel;
	private Palm[] myPalms;
	
	public Palms() {
		myWindModel = new DynamicWindModel();
		// The array is empty rather than null, so doPlay and wind updates before attach loop over
		// nothing.
		myPalms = new Palm[0];
	}

	protected void doDispose() {
		myWindModel.dispose();
		myWindModel = null;
	}

	protected void doAttach() {
		myWindModel.setStageModel(stageModel);
		myWindModel.onChange.add(onWindModelChange);
		myWindModel.setPlay(isPlay());
		myPalms = new Palm[PALM_COUNT];
		for (int i = 0; i < PALM_COUNT; i++) {
			String name = "palm" + (i + 1) + "_mc";
			DisplayObject child = getContentDob().getChildByName(name);
			Palm palm = new Palm((DisplayObjectContainer)child);
			// New motions take the current play state, so palms created while the landscape is
			// already playing start moving at once.
			palm.getMotion().setPlay(isPlay());
			myPalms[i] = palm;
		}
		update();
	}

	protected void doDetach() {
		myWindModel.setStageModel(null);
		myWindModel.onChange.remove(onWindModelChange);
		int n = myPalms.length;
		for (int i = 0; i < n; i++) {
			Palm palm = myPalms[i];
			palm.dispose();
		}
		myPalms = new Palm[0];
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light)
			update();
	}

	protected void doPlay(boolean play) {
		int n = myPalms.length;
		for (int i = 0; i < n; i++) {
			Palm palm = myPalms[i];
			palm.getStick().setPlay(play);
			palm.getMotion().setPlay(play);
		}
		myWindModel.setPlay(play);		
	}

	private void update() {
		// One thread-shared buffer is computed once and filled into every palm clip.
		float[] v = Stage.getThreadInstance().v;
		stageModel.findColorTransform(v, 200);
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < PALM_COUNT; i++) {
			DisplayObject dob = content.getChildByName("palm" + (i + 1) + "_mc");
			CtvUtil.fill(dob, v);
		}
	}
	
	private EventListener onWindModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			reflectWindSpeed();
		}
	};
	
	private void reflectWindSpeed() {
		updateWindSpeedInPalms();
	}
	
	private void updateWindSpeedInPalms() {
		for(int i = 0; i < myPalms.length; i++){
			Palm p = myPalms[i];
			updateStickForce(p.getStick());
			p.getMotion().setWindSpeed(stageModel.getWindSpeed2d());
		}
	}
	
	private void updateStickForce(VerticalStick stick){
		float speed = myWindModel.getSpeed();
		// A NaN speed leaves the stick's previous force in place.
		if(Float.isNaN(speed))
			return;
		float coef = (float)(1.5 + Math.random() * 0.2f); 
		float speedAbs = Math.abs(speed);
		// Force grows slightly faster than linearly, with a random factor of 1.5 to 1.7 per stick.
		// Speed -4 with factor 1.5 gives about 1.5 times 5.28, which is 7.9, and the sign then
		// makes it -7.9.
		float force = (float)(coef * Math.pow(speedAbs, 1.2f));
		if(speed < 0)
			force = -force;
		stick.setForce(force);
	}
}
