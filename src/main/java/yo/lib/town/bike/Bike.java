/*
 * Attaches a bike graphic to a Man's "Bike" armature and drives it. build inserts the bike display
 * into the armature, moves its lamp and an optional headlight into the man's own display, and
 * subscribes to stage light changes and taps. Taps change the man's speed through setSpeed, which
 * also sets the armature animation speed and shatunRotationSpeed from the same value. updateLight
 * recolours the lamp and headlight whenever the stage model reports a light change. When the man
 * is disposed, the tap, dispose and stage listeners are removed together.
 */
package yo.lib.town.bike;

import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.StringUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.man.Boy;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;

public class Bike {
	private DisplayObjectContainer myMc;
	private DisplayObject myLampMc;
	private DisplayObject myHeadLightMc;
	public float shatunFactor = 1;
	public float shatunRotationSpeed = 1;
	/**
	 * Removes everything build registered, including this listener, so the bike stops reacting
	 * once its man is gone.
	 */
	private EventListener onManDisposed = new EventListener() {
		public void onEvent (Event event) {
			myTapListener.remove();
			myMan.onDisposed.remove(onManDisposed);
			if(myLandscape != null) myLandscape.getStageModel().onChange.remove(onStageModelChange);
		}
	};
	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			if(delta.all || delta.light) updateLight();
		}};
	private TapListener.Handler onTap = new TapListener.Handler () {
		public void handle(RsMotionEvent event) {
			float speed = 0;
			// Each tap reads the speed the previous tap set. From a man speed of 2, the taps give
			// 1, then 0.5, then 4 * 0.5 = 2, which is back to the start.
			if(myTapCount % 3 == 0) speed = myMan.getSpeed() / 2f;
			if(myTapCount % 3 == 1) speed = myMan.getSpeed() / 2f;
			if(myTapCount % 3 == 2) speed = 4f * myMan.getSpeed();
			setSpeed(speed);
			myTapCount++;
		}
		
	};
	private Point myTempPoint = new Point();
	private int myTapCount = 0;
	private TapListener myTapListener = new TapListener();
	private Landscape myLandscape;
	private Man myMan;

	public Bike(Landscape landscape, Man man, DisplayObjectContainer mc) {
		myLandscape = landscape;
		myMan = man;
		myMc = mc;
		// Kept before build moves this same child onto the man, so updateLight still recolours it
		// after the move.
		myLampMc = myMc.getChildByName("lamp");
		myTapListener.stopImmediatePropagation = false;
	}
	
	public void build() {
		if(myMan instanceof Boy) {
			shatunFactor = 0.95f;
			float ratio = 0.7214391f;
			myMc.setScaleX(ratio);
			myMc.setScaleY(ratio);
		}
		ManBody body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");
		myMc.setX(0);
		myMc.setY(0);
		
		DisplayObject legMc = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
		
		DisplayObjectContainer armatureDob = body.getCurrentArmature().getDisplay();
		int index = armatureDob.children.indexOf(legMc);
		// Inserts the bike directly after the right-leg display in the armature's child list.
		armatureDob.addChildAt(myMc, index+1);
		
		DisplayObject lampMc = myMc.getChildByName("lamp");
		myTempPoint.x = lampMc.getX();
		myTempPoint.y = lampMc.getY();
		// Converts the lamp position from bike space to man space through global coordinates, so
		// the lamp keeps its screen position once it is re-parented. myTempPoint serves as both
		// input and output.
		Point p = DisplayUtil.localToGlobal(myMc, myTempPoint, myTempPoint);
		p = DisplayUtil.globalToLocal(myMan, p, p);
		lampMc.setX(p.x);
		lampMc.setY(p.y);
		myMan.addChild(lampMc);
		
		if(myLandscape != null) {
			// Headlight anchor in bike coordinates, scaled by vectorScale like the headlight
			// itself.
			myTempPoint.x = -47.5f * myMan.vectorScale;
			myTempPoint.y = -82 * myMan.vectorScale;
			p = DisplayUtil.localToGlobal(myMc, myTempPoint, myTempPoint);
			p = DisplayUtil.globalToLocal(myMan, p, p);
			
			DisplayObject mc = myLandscape.getLand().spriteTree.buildDobForKey("HeadLight");
			mc.setScaleX(myMan.vectorScale);
			mc.setScaleY(myMan.vectorScale);
			mc.setX(p.x);
			mc.setY(p.y);
			mc.name = "head_light";
			mc.setAlpha(0.7f);
			myMan.addChild(mc);
			myHeadLightMc = mc;
		}
		
		updateLight();
		
		myMan.tapSoundNames = new String[3];
		for(int i = 0; i < 3; i++) {
			myMan.tapSoundNames[i] = "bike_bell-" + StringUtil.zeroPad(i+1);
		}
		
		if(myLandscape != null) myLandscape.getStageModel().onChange.add(onStageModelChange);
		
		myMan.onDisposed.add(onManDisposed);
		myTapListener.add(myMan, onTap);
	}
	
	protected void updateLight() {
		if(myLandscape == null) return;
		// The man's depth in meters, passed as the threshold for the stage colour transform.
		float lightThreshold = myMan.getZ()/myLandscape.pixelsPerMeter;
		LightModel lightModel = myLandscape.getStageModel().light;
		if (myHeadLightMc != null) {
			// The headlight is shown only while it is dark for humans.
			myHeadLightMc.setVisible(lightModel.isDarkForHuman());
			float[] matrix = myHeadLightMc.requestColorTransform();
			myLandscape.getStageModel().findColorTransform(matrix, lightThreshold, "light" );
			myHeadLightMc.applyColorTransform();
		}
		float[] matrix = myLampMc.requestColorTransform();
		// The lamp uses the lit transform when it is dark and the ground transform otherwise.
		myLandscape.getStageModel().findColorTransform(matrix, lightThreshold, lightModel.isDarkForHuman() ? "light" : "ground");
		myLampMc.applyColorTransform();
	}
	
	public void setSpeed(float value) {
		myMan.setSpeed(value);
		// Example: scale 1 and vectorScale 2 give visualScale 0.5, so value 1 sets an animation
		// time scale of 3.81 * 1 * 0.5 = 1.905.
		float visualScale = 1f/myMan.getScale()/myMan.vectorScale;
		float a = 3.81f * value * visualScale;
		myMan.getBody().getCurrentArmature().getAnimation().setTimeScale(a);
		// rotation speed in radians
		shatunRotationSpeed = (float)(visualScale * -value / myMc.getScaleX() * shatunFactor * Math.PI / 180);
		myMan.updateXSpeed();
	}
	
	public DisplayObjectContainer getMc() {
		return myMc;
	}

}
