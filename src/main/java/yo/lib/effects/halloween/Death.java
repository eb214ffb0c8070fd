/*
 * Drives a translucent floating figure on a landscape through the states IDLE, FLOAT and FINISH.
 * start records the base height and begins a timed float. tick eases alpha toward a target set by
 * ambient light and the active flag, counts the float timer down, applies flap-driven altitude and
 * a sine bob. Stage-model light changes recolour the body and face and re-evaluate the fade. When
 * the figure is fully faded after deactivation, finish restores y and dispatches onFinish. A tap
 * flaps the wings, extending the float, and plays a random sound panned and attenuated by position
 * and depth.
 */
package yo.lib.effects.halloween;

import rs.lib.color.CtvUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Death extends LandscapeActor {

	private static final int	IDLE = 0;
	private static final int	FLOAT = 1;
	private static final int	FINISH = 2;

	private EventListener 		onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			if(delta.all || delta.light) updateLight();
		}
	};
	
	private TapListener.Handler	onTap = new TapListener.Handler() {
		@Override
		public void handle(RsMotionEvent e) {
			wingsFlap();
			makeTapSound();
		}
	};
	
	public String[]				tapSoundNames = {"man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1"};
	public Signal				onFinish = new Signal();
	private int 				myState = IDLE;
	public float 				floatDelayMs = 5000;
	private float 				myFloatTimerMs = -1;
	private boolean				myActive = false; // set when running 
	private float				myTargetAlpha = 1; 
	/**
	 * Alpha change per delta unit; a full 0→1 fade takes 1/0.0002 = 5000 units.
	 */
	private float				myAlphaSpeed = 0.00020000001F;
	private float				myYPhase = 0;
	private float				myYPhaseSpeed = 0.01f;
	private float				myBaseY = 0;
	private float				myFlyAltitude = 0;
	public float				identityVolumeZ = Float.NaN;
	
	private DisplayObject 		myBodyOb;
	private DisplayObject 		myFaceOb;
	private float[]				ct = CtvUtil.createVector();
	private float[]				airCt = CtvUtil.createVector();
	private TapListener			myTapListener = new TapListener();

	public Death(Landscape landscape, DisplayObject object) {
		super(landscape, object);
		name = "death";
		setInteractive(true);
		myBodyOb = getContainer().getChildByName("body");
		// Body stays at 0.6 alpha inside a container whose own alpha fades.
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();
		// Starts invisible; it appears only after start makes it active in dim light.
		setAlpha(0);
		myTapListener.add(this, onTap);
	}
	
	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.remove();
		super.doDispose();
	}
	
	@Override
	public void tick(float delta) {
		super.tick(delta);
		
		if(myState == FINISH) return;
		
		if(getAlpha() != myTargetAlpha) {
			float speed = myAlphaSpeed * delta;
			if(myTargetAlpha < getAlpha()) speed = -speed;
			setAlpha(getAlpha() + speed);
			boolean adding = speed > 0;
			// Detects overshoot: fading from 0.01 toward 0 with delta 100 gives a speed of -0.02
			// and an alpha of -0.01; adding and passed-target are both false, so the alpha snaps
			// to 0.
			boolean target = getAlpha() > myTargetAlpha;
			if(adding == target) {
				setAlpha(myTargetAlpha);
				// A fade-out after deactivation ends the run.
				if(myTargetAlpha == 0 && !myActive) finish();
			}
		}

		if(myState == FLOAT) {
			// count down float timer 
			myFloatTimerMs = myFloatTimerMs - delta;
			if(myFloatTimerMs < 0) {
				myFloatTimerMs = -1;
				myActive = false;
				if(getAlpha() == 0) {
					finish();
					return;
				}
				else updateFade();
			}
		
			if(ySpeed != 0) {
				float f = 0.00002F;
				// Pulls ySpeed upward every tick, like gravity acting on the negative flap
				// impulse.
				ySpeed += f * getZScale() * myLandscape.getVectorScale() * delta;
				myFlyAltitude += ySpeed * delta;
				// Altitude stays at or below 0; reaching 0 stops vertical motion until the next
				// flap.
				myFlyAltitude = Math.min(0, myFlyAltitude);
				if(myFlyAltitude == 0) ySpeed = 0;
			}

			// Advances the bob by 0.01 per tick, so one cycle lasts 100 ticks, with an amplitude
			// of 10 scaled by depth and vector scale.
			myYPhase = (myYPhase + myYPhaseSpeed) % 1;
			double dy = myFlyAltitude + Math.sin(myYPhase*Math.PI*2) * 10 * getZScale() * myLandscape.getVectorScale();
			setY((float)(myBaseY - dy));

		}
	}
	
	public void start() {
		myActive = true;
		myState = FLOAT;
		myFloatTimerMs = floatDelayMs;
		// Base y is captured here and restored by finish, so bobbing never leaves the figure
		// offset.
		myBaseY = getY();
		myFlyAltitude = 0;
		ySpeed = 0;
		updateFade();
	}
	
	private void finish() {
		setY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(null);
	}

	private void updateLight() {
		if(myLandscape == null) return;
		float distance = this.distance;
		// Falls back to depth in metres when no explicit distance is set.
		if(Float.isNaN(distance)) distance = getZ()/myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(ct, distance);
		myLandscape.getStageModel().findColorTransform(airCt, distance, "light");
		myBodyOb.setColorTransform(ct);
		myFaceOb.setColorTransform(airCt);
		updateFade();
	}
	
	private void updateFade() {
		boolean fade = (myLandscape.getStageModel().light.findAmbientLightLuminance() < 0.5) && myActive;
		// Visible only while active and ambient luminance is below 0.5; otherwise the figure fades
		// out.
		myTargetAlpha = fade ? 1.0F : 0F;
	}

	public void wingsFlap() {
		ySpeed = (float)(-0.15 * getZScale() * myLandscape.getVectorScale());
		// Each tap adds 5000 to the remaining float time, even after it has expired.
		myFloatTimerMs += 5000;
	}
	
	private void makeTapSound() {
		RsSoundPool pool = getLandscape().getYoStage().getSoundPool();
		if(pool == null) return;
		RsSoundPool.Sound sound = pool.requestSound("yolib/" + RandomUtil.arrayValue(tapSoundNames));
		// Maps screen x onto -1..1; at a quarter of the width the pan is -0.5.
		float pan = getScreenX()/myLandscape.getWidth() * 2 - 1;
		float volume;
		if(identityVolumeZ == -1) throw new Error("identityVolumeZ is not defined");
		// Inverse-square attenuation: identityVolumeZ 1000 and myZ 2000 give 0.25, so a volume of
		// 0.1 after the 0.4 factor.
		float scale = (identityVolumeZ*identityVolumeZ/(myZ*myZ));
		volume = 0.4f * scale;
		sound.pan = Math.min(1, Math.max(-1,pan));
		sound.volume = Math.min(1, Math.max(0,volume));
		sound.start();
	}
}
