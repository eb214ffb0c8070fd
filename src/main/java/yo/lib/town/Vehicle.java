/*
 * Moves a drawn vehicle sideways along a street lane, keeps its colors matched to the stage light,
 * and honks when tapped. setStreetLocation picks a lane, depth and direction, then registers the
 * vehicle with the street life and the lane's street. A subclass's tick code calls tickSpeed to
 * ease xSpeed toward a target and tickMotion to move, spin the wheels and fire exit past myLeft or
 * myRight. randomise should run before randomiseSpawnLocation, since the spawn x is drawn between
 * those two bounds.
 */
package yo.lib.town;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.actor.Actor2dEvent;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundPool;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class Vehicle extends LandscapeActor {
	public static final String EVENT_START = "start";
	public static final String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";

	/**
	 * Recolors only when the stage delta covers everything or the light, so other model changes
	 * cost nothing here.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};

	private TapListener.Handler onTapHandler = new TapListener.Handler(){
		@Override
		public void handle(RsMotionEvent e) {
			onTap(e);
		}		
	};

	/**
	 * Shared by all instances so each constructed vehicle gets a distinct name suffix.
	 */
	private static int ourInstanceCounter = 0;
	public Signal onStart = new Signal();
	public Signal onStop = new Signal();
	public Signal onExit = new Signal();
	public boolean disposeOnExit = true;
	/**
	 * A vehicle begins IDLE; start moves it to RUN and stop moves it to STOPPED.
	 */
	public static final int IDLE = 0;
	public static final int RUN = 1;
	public static final int STOPPED = 2;
	
	/**
	 * NaN marks an unset bound; randomise fills only bounds that are still NaN.
	 */
	protected float myLeft = Float.NaN;
	protected float myRight = Float.NaN;
	protected int myState = IDLE;
	public float identityScale = 1;
	protected int myColor = 0xffffffff;
	protected int myColor2 = 0xffffffff;
	protected float myWheelRadius = Float.NaN;
	protected float myIdentityWidth = Float.NaN;
	/**
	 * Equals 1 / myWheelRadius, turning distance travelled into wheel rotation; it is NaN while no
	 * radius is set.
	 */
	protected float myDxToAngleFactor;
	protected DisplayObject myWheel1;
	protected Range mySpeedRange;
	
	private TapListener myTapListener = new TapListener();
	protected float myPreferredSpeed = Float.NaN;
	protected float myPreferredAcceleration = Float.NaN;
	
	protected StreetLife myStreetLife;
	/**
	 * Reusable color transformation vector, avoids creating a new one on each light update
	 */
	protected float[] v = CtvUtil.createVector();
	/**
	 * myLight tints the body parts, and myAirLight, found with the "light" variant, tints the
	 * lamps.
	 */
	protected float[] myLight = CtvUtil.createVector();
	protected float[] myAirLight = CtvUtil.createVector();
	private RsGaplessLoop myEngineSoundLoop;
	private float myVolumeSpaceFactor = 1;
	/**
	 * Margin past each land edge that sets the default travel bounds; the constructor sets it to
	 * 500 times the vector scale.
	 */
	private float mySoundFadeDistance = 0;
	protected boolean myIsDark;
	private DisplayObject myGroundHeadLightMc;
	private Point myHeadLightMaskRelativePoint;
	protected DisplayObject myWheel1RotatedPart;
	protected DisplayObject myWheel2RotatedPart;
	protected DisplayObject myWheel2;
	protected DisplayObject myHeadLightMc;
	protected Point myGroundLightPoint;
	public String[] hornSoundNames;
	protected StreetLane myLane;
	
	public Vehicle (StreetLife streetLife, String drawingName) {
		super(streetLife.getLandscape(), streetLife.getLandscape().getLand().spriteTree.buildDobForKey(drawingName));
		myStreetLife = streetLife;
		projector = streetLife.projector;
		SpriteTree st = myLandscape.getLand().spriteTree;
		// For content named "car", the third vehicle built is named "car-2".
		name = myContent.name + "-" + ourInstanceCounter;
		ourInstanceCounter++;
		
		setInteractive(true);
		setScale(identityScale);
		// Measured right after scaling to identityScale; getBoundsWidth scales it again by the
		// current scaleX.
		myIdentityWidth = DisplayUtil.hackGetWidth(myContent);
		xSpeed = 0;
		setZOrderUpdateEnabled(true);
		
		float vectorScale = myLandscape.getVectorScale();
		
		// The ground light mask is optional and starts at half alpha; updateLight shows it only
		// when it is dark.
		myGroundHeadLightMc = st.buildDobForKey("GroundHeadLightMask");
		if (myGroundHeadLightMc != null) {
			myGroundHeadLightMc.name = "head_light_mask";
			myGroundHeadLightMc.setAlpha(0.5f);
			addChild(myGroundHeadLightMc);
		}
		mySoundFadeDistance = 500 * vectorScale;
		if (myStreetLife.getLandscape().getStageModel().soundManager != null) {
		}
	}
	
	@Override
	public void doDispose () {
		// A second dispose logs the event and returns, so the street is not asked to remove the
		// vehicle twice.
		if (isDisposed()) {
			D.severe("Vehicle.dispose(), already disposed, skipped, name=" + name);
			return;
		}
		if (myGroundHeadLightMc != null && myGroundHeadLightMc.parent != null) {
			myGroundHeadLightMc.parent.removeChild(myGroundHeadLightMc);
			myGroundHeadLightMc = null;
		}
		// Detaches from the lane's street so that street stops tracking a disposed vehicle.
		if (myLane != null) {
			myLane.street.remove(this);
			myLane = null;
		}
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.dispose();
			myEngineSoundLoop = null;
		}
		super.doDispose();
	}
	
	public void randomise () {
		// Only fills values that are still unset; for example, a land width of 2000 with a fade
		// distance of 500 gives left -500 and right 2500.
		if (Float.isNaN(myPreferredSpeed) && mySpeedRange != null) {
			myPreferredSpeed = RandomUtil.range(mySpeedRange);
		}
		if (Float.isNaN(myLeft)) myLeft = -mySoundFadeDistance;
		if (Float.isNaN(myRight) && myLandscape != null) myRight = myLandscape.getLand().getWidth() + mySoundFadeDistance;
	}

	/**
	 * Override for custom action on activation
	 */
	@Override
	protected void doAdded () {
		super.doAdded();
		// Wheels are found by child name, and their rotatedPart only when the wheel is a
		// container.
		myWheel1 = getContainer().getChildByName("wheel1");
		if (myWheel1 instanceof DisplayObjectContainer) myWheel1RotatedPart = ((DisplayObjectContainer)myWheel1).getChildByName("rotatedPart");
		myWheel2 = getContainer().getChildByName("wheel2");
		if (myWheel2 instanceof DisplayObjectContainer) myWheel2RotatedPart = ((DisplayObjectContainer)myWheel2).getChildByName("rotatedPart");
		doInitVehicle();
		// The tap and stage listeners added here are removed in doRemoved, keeping each add paired
		// with one remove.
		myTapListener.add(this, onTapHandler);
		getLandscape().getStageModel().onChange.add(onStageModelChange);
		// Runs after the wheels are looked up, so they get the light transform too.
		updateLight();
	}
	
	/**
	 * Override for custom initialization of vehicle element
	 */
	protected void doInitVehicle () {
	}
	
	/**
	 * Override for custom action on de-activation
	 */
	@Override
	protected void doRemoved () {
		myTapListener.remove();
		getLandscape().getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}
	
	
	@Override
	public void setPlay (boolean value) {
		super.setPlay(value);
		// The engine loop follows the actor's play state and is kept running.
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.setPlay(value);
			myEngineSoundLoop.run(true);
		}
	}
		
	public void start() {	
		// Dispatches only on the change to RUN, so repeated calls fire no extra start events.
		if (myState != RUN) {
			myState = RUN;
			Actor2dEvent e = new Actor2dEvent(EVENT_START, this);
			onStart.dispatch(e);
		}
	}

	/**
	 * Unlike start, this always dispatches and also zeroes the speed.
	 */
	protected void stop () {
		xSpeed = 0;
		myState = STOPPED;
		Actor2dEvent e = new Actor2dEvent(EVENT_STOP, this);
		onStop.dispatch(e);
	}
	
	/**
	 * Invoked to trigger Exit event. Override for custom exit processing
	 */
	public void exited () {
		Actor2dEvent e = new Actor2dEvent(EVENT_EXIT, this);
		onExit.dispatch(e);
		// Removes the vehicle from the street life before dispose, which also detaches it from the
		// lane's street.
		if (disposeOnExit) {
			myStreetLife.removeActor(this);
			dispose();
		}
	}
	
	protected void updateLight () {
		myIsDark = myLandscape.getStageModel().light.isDarkForHuman();
		// Depth in meters, for example z 300 at 100 pixels per meter gives 3, so farther vehicles
		// get more distance tinting.
		float depthFactor = getZ() / getLandscape().pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(myLight, depthFactor);
		myLandscape.getStageModel().findColorTransform(myAirLight, depthFactor, "light");
		
		DisplayObject colored;
		colored = getContainer().getChildByName("body");
		if (colored != null) colored.setColorTransform(myLight);
		colored = getContainer().getChildByName("front");
		if (colored != null) colored.setColorTransform(myLight);
		colored = getContainer().getChildByName("back");
		if (colored != null) colored.setColorTransform(myLight);
		if (myWheel1 != null) myWheel1.setColorTransform(myLight);
		if (myWheel2 != null) myWheel2.setColorTransform(myLight);
		
		colored = getContainer().getChildByName("colorLayer");
		if (colored != null) {
			// The tint color is applied first and then combined with the scene light in the
			// reusable vector v.
			CtvUtil.colorLightTransform(v, myColor);
			CtvUtil.concatTransforms(v, myLight);
			colored.setColorTransform(v);
		}
		
		colored = getContainer().getChildByName("colorLayer2");
		if (colored != null) {
			CtvUtil.colorLightTransform(v, myColor2);
			CtvUtil.concatTransforms(v, myLight);
			colored.setColorTransform(v);
		}

		if (myHeadLightMc != null) {
			// At night the headlight is shown and takes the air light, otherwise it takes the body
			// light.
			myHeadLightMc.setVisible(myIsDark);
			myHeadLightMc.setColorTransform(myIsDark ? myAirLight : myLight);
		}
		colored = getContainer().getChildByName("rear_light");
		if (colored != null) colored.setColorTransform(myAirLight);
		colored = getContainer().getChildByName("shadow");
		if (colored != null) colored.setColorTransform(myLight);
		if (myGroundHeadLightMc != null) {
			myGroundHeadLightMc.setVisible(myIsDark);
			myGroundHeadLightMc.setColorTransform(myAirLight);
		}
	}
	
	protected void onTap (RsMotionEvent e) {
		doTouchSound();
	}
	
	protected void doTouchSound () {
		honk();
	}
	
	protected void tickMotion (float dt) {
		// Distance this tick; the direction sign makes a vehicle facing the other way move toward
		// smaller x.
		float ds = xSpeed * dt;
		float directionSign = getDirectionSign();
		float x = getScreenX() + ds * directionSign;
		setScreenX(x);
		
		layoutGroundLight();
		
		if (!Float.isNaN(myWheelRadius)) {
			// For example, radius 10 gives factor 0.1, so a 5-unit step turns the wheels by 0.5.
			float da = ds * myDxToAngleFactor;
			if (myWheel1RotatedPart != null) myWheel1RotatedPart.setRotation(myWheel1RotatedPart.getRotation() + da);
			if (myWheel2RotatedPart != null) myWheel2RotatedPart.setRotation(myWheel2RotatedPart.getRotation() + da);
		}
		
		//exit once past the far edge in the direction of travel
		if ((directionSign > 0 && x > myRight) || (directionSign < 0 && x < myLeft)) {
			exited();
		}
	}

	
	protected void tickSpeed (float dt, float targetSpeed, float acceleration) {
		// A NaN target leaves the speed untouched.
		if (Float.isNaN(targetSpeed)) return;
		
		if (xSpeed != targetSpeed) {
			// The sign check stops overshoot: with speed 10, target 12, acceleration 5 and dt 0.5,
			// dv is 2.5 and 12.5 would pass 12, so the product is negative and speed snaps to 12.
			float dv = xSpeed < targetSpeed ? acceleration :  -acceleration;
			dv *= dt;
			float possibleSpeed = xSpeed + dv;
			float possibleLeftAfterSpeed = targetSpeed - possibleSpeed;
			
			if (possibleLeftAfterSpeed * dv > 0) xSpeed += dv;
			else  xSpeed = targetSpeed;
		}
	}
	
	public void setHeadLightMc(DisplayObject lightMc) {
		myHeadLightMc = lightMc;
		// Names the headlight and adds it as a child so updateLight can toggle it by darkness.
		lightMc.name = "head_light";
		addChild(lightMc);
	}
	
	private void layoutGroundLight() {
		if (myGroundLightPoint != null ) {
			// The mask position is computed once, from the ground light point in vehicle
			// coordinates converted to the mask parent's coordinates, then cached for later calls.
			if (myHeadLightMaskRelativePoint == null) {
				Point savePoint = new Point(myGroundLightPoint.x, myGroundLightPoint.y);
				Point globalPoint = DisplayUtil.localToGlobal(this, savePoint, savePoint);
				myHeadLightMaskRelativePoint = DisplayUtil.globalToLocal(myGroundHeadLightMc.parent, globalPoint, globalPoint);
			} 
			Point point = myHeadLightMaskRelativePoint;
			myGroundHeadLightMc.setX(point.x);
			myGroundHeadLightMc.setY(point.y);
		}
	}

	public void randomiseEntranceLocation() {
		StreetLocation sl = new StreetLocation();
		sl.lane = randomiseLane();
		// Anchor 1 tells setStreetLocation to place the vehicle on an edge bound instead of at
		// sl.x.
		sl.anchor = 1;
		setStreetLocation(sl);
	}

	public void randomiseSpawnLocation () {
		StreetLocation sl = new StreetLocation();
		sl.lane = randomiseLane();
		// Uniform x between the bounds; it is NaN unless both bounds were set, for example by
		// randomise.
		sl.x = (float)(myLeft + (myRight - myLeft) * Math.random());
		setStreetLocation(sl);
	}
	
	private StreetLane randomiseLane() {
		// Picks a random car street, then lane 1 with even odds when the street has exactly two
		// lanes, else lane 0.
		int roadIndex = myStreetLife.carStreetIndices.get((int)(Math.random() * myStreetLife.carStreetIndices.size())).intValue();
		CarStreet street = (CarStreet)myStreetLife.roads.get(roadIndex);
		int laneIndex = street.lanes.length == 2 && !(Math.random() < 0.5) ? 1 : 0;
		return street.lanes[laneIndex];
	}

	public void setStreetLocation (StreetLocation sl) {
		StreetLane streetLane = sl.lane;
		float x = sl.x;
		int sx = sl.anchor;
		float z = sl.z;
		
		// Acts only when the lane changes; a location on the current lane is ignored, including
		// its x and z.
		if (myLane != streetLane) {
			if (myLane != null) {
				myStreetLife.removeActor(this);
				myLane.street.remove(this);
			}
			myLane = streetLane;
			
			if (Float.isNaN(myPreferredSpeed)) myPreferredSpeed = RandomUtil.range(mySpeedRange);
	

			float wedge = (float)(Math.random());
			// A NaN z picks a random depth between the lane's z1 and z2.
			if (Float.isNaN(z)) z = streetLane.z1 + wedge * (streetLane.z2 - streetLane.z1); 
			setZ(z);
			
			int laneDirection = myLane.direction;
			
			// Traffic side 1 flips the lane direction, except while screen shooting.
			if (!D.SCREEN_SHOOTING && myStreetLife.countryTrafficSide == 1) {
				laneDirection = RsDirection.getOpposite(laneDirection);
			}
			setDirection(laneDirection);
			
			// Anchors other than 1 and 2 use sl.x; anchor 1 with direction 2 starts at myLeft;
			// anchor 2, or anchor 1 in another direction, starts at myRight.
			float newX = doFindVacantX(sx != 1 && sx != 2 ? x : (sx == 1 && getDirection() == 2) ? myLeft : myRight);
			
			setScreenX(newX);
			
			layoutGroundLight();
			
			myStreetLife.addActor(this);
			
			streetLane.street.add(this);
			updateLight();
		}
	}
	
	/**
	 * Hook for subclasses to move the start x off occupied space; the base keeps x.
	 */
	protected float doFindVacantX (float x) {
		return x;
	}
	
	public Range getSpeedRange () {
		return mySpeedRange;
	}
	
	public void setAcceleration (float acceleration) {
		if (myPreferredAcceleration != acceleration) {
			myPreferredAcceleration = acceleration;
		}
	}

	public void setWheelRadius (float radius) {
		myWheelRadius = radius;
		if (Float.isNaN(myWheelRadius)) {
			myDxToAngleFactor = Float.NaN;
		} else {
			// For example, radius 20 gives a factor of 0.05.
			myDxToAngleFactor = 1 / myWheelRadius;
		}
	}
	
	public float getBoundsWidth () {
		// The absolute value keeps the width positive when scaleX is negative.
		return myIdentityWidth * Math.abs(getScaleX());
	}
	
	public void setLeft (float value) {
		myLeft = value;
	}
	
	public float getLeft () {
		return myLeft;
	}
	
	public void setRight (float value) {
		myRight = value;
	}
	
	public float getRight () {
		return myRight;
	}
	
	@Override
	public void setColor (int value) {
		myColor = value;
	}
	
	@Override
	public int getColor () {
		return myColor;
	}
	
	public void setColor2 (int value) {
		myColor2 = value;
	}
	
	public int getColor2 () {
		return myColor2;
	}
	
	public void setPreferredSpeed (float value) {
		myPreferredSpeed = value;
	}
	
	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}
	
	public StreetLane getLane () {
		return myLane;
	}
	
	public void setSoundFadeDistance (float value) {
		mySoundFadeDistance = value;
	}
	
	private void updateSound () {
	}

	private float findVolumeSpaceFactor() {
		float factor = 1;
		// Distance to the nearer bound; with fade 500, a distance of 250 gives 0.5, and beyond
		// -500 the factor is 0.
		float dist = Math.min(getScreenX() - myLeft, myRight - getScreenX());
		if (dist < -mySoundFadeDistance) factor = 0;
		else if (dist < mySoundFadeDistance) factor = dist / mySoundFadeDistance;
		
		//apply Z
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			// Scales by the square of identityVolumeZ over z, for example identity 100 at z 200
			// gives 0.25.
			factor *= myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ / (myZ * myZ); 
		}
		
		return factor;
	}
	
	protected void honk () {
		honk(null);
	}
	
	protected void honk (String soundName) {
		if (soundName == null) {
			// With no horn names and no explicit sound, the vehicle stays silent.
			if (hornSoundNames == null) return;
			soundName = RandomUtil.arrayValue(hornSoundNames);
		}
		startHornSound(soundName);
	}
	
	protected void startHornSound (String soundName) {
		if (myLandscape.getYoStage().getStageModel().soundManager != null) {
			RsSoundPool.Sound sound = myLandscape.getYoStage().getSoundPool().requestSound("yolib/"+soundName);
			// Maps x to a pan of -1 at the left edge and 1 at the right, clamped; volume is 0.2
			// times myVolumeSpaceFactor, clamped to 0..1.
			float pan = getScreenX() / myLandscape.getWidth() * 2 - 1;
			float volume = 0.2f * myVolumeSpaceFactor;
			
			sound.pan = Math.min(1, Math.max(-1, pan));
			sound.volume = Math.min(1, Math.max(0, volume));
			sound.start();
		}	
	}
}
