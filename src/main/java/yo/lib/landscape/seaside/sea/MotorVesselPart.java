/*
 * Runs one motor vessel across a sea channel. On attach it builds a Boat from the "MotorVessel"
 * symbol inside the channel container that the parent MotorVesselsPart's Sea provides. startMotion
 * then places the boat at a random depth and sends it across the channel with an
 * ActorHorizontalRunScript, which the stage ticker advances each frame. When the run finishes
 * uncancelled, the parent is told so it can dispose the part. Separately, a one-shot timer plays a
 * horn at random intervals through the parent's sound pool, panned by the boat's screen position.
 * doAttachDob must run before startMotion, since startMotion uses myBoat.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class MotorVesselPart extends LandscapePart {
	private Boat myBoat;
	private ActorHorizontalRunScript myFloatScript;
	private int myChannelIndex;
	/**
	 * Half of this value becomes the boat's scale in doAttachDob.
	 */
	public static final float IDENTITY_SCALE = 21;
	public static final float SYMBOL_SCALE = 2;
	private Timer myHornTimer;
	private EventListener hornTick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Plays the horn, then schedules the next one; because startHornSound sets myWasHorn
			// first, the next delay always comes from the longer 120–300 s range.
			startHornSound();

			updateNextHornSound();
		}
		
	};
	private Script.Callback onFloatFinish = new Script.Callback() {

		@Override
		public void onEvent(Script script) {
			// A script cancelled by doDetach does not report back, so only a completed run makes
			// the parent dispose this part.
			if(!myFloatScript.isCancelled()) {
				((MotorVesselsPart)myParent).onVesselFloatFinish(MotorVesselPart.this);
			}
		}
		
	};
	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) { 
			// Advances the run script by the ticker's last frame time in milliseconds.
			float dt = stageModel.ticker.lastDeltaMs;
			myFloatScript.tick(dt);
		}
		
	};
	/**
	 * Set by the first horn; it switches later horn delays from the 0–120 s range to 120–300 s.
	 */
	private boolean myWasHorn = false;
	
	public MotorVesselPart(int channelIndex) {
		myChannelIndex = channelIndex;
		myHornTimer = new Timer(1000, 1);
	}

	@Override
	protected void doAttachDob() {
		MotorVesselsPart parent = (MotorVesselsPart)myParent;
		DisplayObjectContainer channelContainer = ((MotorVesselsPart)myParent).getSea().getChannels()[myChannelIndex];
		
		DisplayObject boatDo = createDobForKey("MotorVessel");
		// updateLight finds this object by the name "dob", so the name must stay.
		boatDo.name = "dob";
		myBoat = new Boat(boatDo);
		channelContainer.addChild(myBoat);
		myBoat.setScale(IDENTITY_SCALE * 0.5f);
		myBoat.projector = parent.getSea().getActorProjector();
		
		myCreatedDob = myBoat;
		myDob = myBoat;
		
	}
	
	@Override
	protected void doAttach() {
		myHornTimer.onTick.add(hornTick);
		// Arms the first horn; the timer only starts if the part is playing and the parent has a
		// sound pool.
		updateNextHornSound();
		
		stageModel.ticker.onTick.add(tick);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
		
		if(myFloatScript != null) {
			myFloatScript.cancel();
			myFloatScript = null;
		}
		myHornTimer.onTick.remove(hornTick);
		myHornTimer.stop();
	}

	@Override
	protected void doPlay(boolean value) {
		if(myFloatScript != null) myFloatScript.setPlay(value);
		// Pausing stops the horn timer inside updateNextHornSound without rearming it; resuming
		// picks a fresh random delay.
		updateNextHornSound();
	}

	public void startMotion() {
		startMotion(false);
	}
	
	public void startMotion(boolean isRandomX) {
		float vectorScale = getVectorScale();
		
		ChannelInfo channelInfo = Sea.CHANNEL_INFOS[myChannelIndex];
		// Depth is chosen before speed and light, because updateLight tints by z.
		float z = RandomUtil.range2(channelInfo.z1, channelInfo.z2);
		myBoat.setZ(z);
		myBoat.reflectZ();

		// The magnitude is 2–4 m/s with a random sign, so the direction is a coin toss; it is
		// converted to screen units by the vector scale.
		float speed = randomiseSpeedMps(); 
		myBoat.setSpeedMps(speed * vectorScale);
		
		updateLight();
		
		float x;
		if(isRandomX) {
			x = RandomUtil.range2(channelInfo.x1, channelInfo.x2) * vectorScale;
		}
		else {
			// Without a random start, the boat begins just outside the channel: half its width
			// left of x1 when moving right, or half its width right of x2 when moving left, so it
			// enters fully hidden.
			if(myBoat.xSpeed > 0) {
				x = channelInfo.x1 * vectorScale - myBoat.getWidth() / 2;
			}
			else {
				x = channelInfo.x2 * vectorScale + myBoat.getWidth() / 2;
			}
		}
		myBoat.setScreenX(x);
		myBoat.setY(Sea.BOAT_Y * vectorScale);
		
		ActorHorizontalRunScript script = new ActorHorizontalRunScript(myBoat);
		myFloatScript = script;
		script.left = channelInfo.x1 * vectorScale;
		script.right = channelInfo.x2 * vectorScale;
		script.onFinishCallback = onFloatFinish;
		// The script takes the current play state, so a vessel spawned while paused stays still.
		script.setPlay(isPlay());
		script.start();
		myBoat.setVisible(true);
	}
	
	//---------------------------
	// behaviour
	//---------------------------
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if(d.all || d.light) {
			updateLight();
		}
	}
	
	@Override
	protected boolean doSpecialEvent(String kind) {
		if(RsUtil.equal(kind, "seasideMotorVesselHorn")) {
			startHornSound();
			return true;
		}
		
		return false;
	}
	
	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		DisplayObjectContainer dob = (DisplayObjectContainer)content.getChildByName("dob");
		DisplayObject bodyMC = dob.getChildByName("body_mc");
		setDistanceColorTransform(bodyMC, myBoat.getZ(), "snow"); 
		
		DisplayObject lightMC = content.getChildByName("light_mc");
		if(lightMC != null) {
			// The light symbol is optional; when present it is shown only while the stage light is
			// dark for a human, and is only tinted then.
			boolean isDark = stageModel.light.isDarkForHuman();
			lightMC.setVisible(isDark);
			if(isDark) setDistanceColorTransform(lightMC, myBoat.getZ(), "light");
		}
	}
	
	//---------------------------
	// helpers
	//---------------------------
	private float randomiseSpeedMps() {
		float speed = RandomUtil.range2(2f, 4f);
		if(Math.random() < 0.5) speed = -speed;
		
		return speed;
	}
	
	//---------------------------
	// sound
	//---------------------------
	private void updateNextHornSound() {
		MotorVesselsPart sp = (MotorVesselsPart)myParent;
		RsSoundPool soundPool = sp.getSoundPool();
		
		boolean isPlay = isPlay() && soundPool != null;

		myHornTimer.stop();
		if(isPlay) {
			long delayMs;
			if(myWasHorn) {
				delayMs = (long)(RandomUtil.range2(120f, 300f) * 1000);
			}
			else {
				delayMs = (long)(RandomUtil.range2(0f, 120f) * 1000);
			}
			
			// About one time in fifty the delay drops to 1 s, whatever the range above.
			if(Math.random() < 0.02f) delayMs = 1000;
			
			myHornTimer.setDelay(delayMs);
			myHornTimer.reset();
			myHornTimer.start();
		}
	}
	
	private void startHornSound() {
		// Marked before the pool check, so even a horn that cannot sound moves later delays into
		// the longer range.
		myWasHorn = true;
		
		float landWidth = myLandscape.getLand().getWidth();
		RsSoundPool soundPool = ((MotorVesselsPart)myParent).getSoundPool();
		if(soundPool == null) return;
		RsSoundPool.Sound sound = soundPool.requestSound("yolib/motor_vessel_horn_1");
		sound.volume = 0.8f;
		// Maps the boat's x across the land width to -1..1: x = 0 gives -1, half the width gives
		// 0, and the full width gives 1.
		sound.pan = myBoat.getScreenX() / landWidth * 2 - 1;
		sound.start();
	}

	public Boat getBoat() {
		return myBoat;
	}
	
}
