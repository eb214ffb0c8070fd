/*
 * One motorboat crossing a sea channel, owned by CuttersPart. On attach it builds a Boat sprite in
 * its channel container and subscribes to the ticker. The parent must then call startMotion, which
 * picks depth, speed and direction and starts a horizontal run script that the tick advances. When
 * the run ends without cancellation, the part reports back to its parent, which disposes it. The
 * motor sound loop is created only when a sound manager exists.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.script.Script;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CutterPart extends LandscapePart {
	public static final float IDENTITY_SCALE = 7f;
	public static final float SYMBOL_SCALE = 2;
	private int myChannelIndex;
	private Boat myBoat;
	private Script myFloatScript;
	private RsGaplessLoop myMotorSoundLoop;
	private Script.Callback onFloatFinish = new Script.Callback() {
		public void onEvent(Script script) {
			// A cancelled run, as on detach, does not report back, so the parent is not asked to
			// dispose it.
			if (!myFloatScript.isCancelled()) ((CuttersPart)myParent).onCutterFloatFinish(CutterPart.this);
		}};
	
	private EventListener tick = new EventListener () {
		public void onEvent(Event carrier) {
			float msec = stageModel.ticker.lastDeltaMs;
			// The script is created only in startMotion, so startMotion must run after attach and
			// before the first tick.
			myFloatScript.tick(msec);
		}};
	
	public CutterPart(int channelIndex) {
		myChannelIndex = channelIndex;
	}
	
	protected void doInit() {
		if (getSoundManager() != null) {
			myMotorSoundLoop = new RsGaplessLoop(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
			myMotorSoundLoop.priority = 1;
		}
	}
	
	protected void doDispose() {
		if (myMotorSoundLoop != null) {
			myMotorSoundLoop.dispose();
			myMotorSoundLoop = null;
		}
	}

	@Override
	protected void doAttachDob() {
		CuttersPart cuttersPart = (CuttersPart)myParent;
		DisplayObjectContainer channel = ((CuttersPart)myParent).getSea().getChannels()[myChannelIndex];
		Sprite dob = (Sprite)createDobForKey("Cutter");
		// A missing sprite leaves the dob null and skips the tick subscription, and the parent
		// then removes this part.
		if (dob != null) {
			myBoat = new Boat(dob);
			myBoat.setScale(3.5f);
			myBoat.projector = cuttersPart.getSea().getActorProjector();
			channel.addChild(myBoat);
			myCreatedDob = myBoat;
			myDob = myBoat;
			stageModel.ticker.onTick.add(tick);
		}
	}

	public void startMotion() {
		startMotion(false);
	}
	
	public void startMotion(boolean isSpawn) {
		float scale = getVectorScale();
		ChannelInfo info = Sea.CHANNEL_INFOS[myChannelIndex];
		// Depth is random within the channel's z range and sets the boat's perspective through
		// reflectZ.
		float z = RandomUtil.range2(info.z1, info.z2); 
		myBoat.setZ(z);
		myBoat.reflectZ();
		float speedMps = randomiseSpeedMps();
		// The speed is between 5 and 10 with a random sign, scaled by vector scale; the sign sets
		// the direction of travel.
		speedMps *= scale;
		myBoat.setSpeedMps(speedMps);
		updateLight();
		
		myBoat.setY(Sea.BOAT_Y * scale);
		
		ActorHorizontalRunScript script = new ActorHorizontalRunScript(myBoat);
		myFloatScript = script;
		float m = 100 * scale;
		script.setPlay(isPlay());
		// The route runs past each channel edge by a 100-unit scaled margin. With x1 = 0, x2 =
		// 1000 and scale 1, it runs from -100 to 1100, and the sound fades over that margin.
		script.left = info.x1 * scale - m;
		script.right = info.x2 * scale + m;
		script.soundScreenWidth = getLandscape().getLand().getWidth();
		script.soundFadeDistance = m;
		float zClose = Sea.CHANNEL_INFOS[0].z1;
		// The volume falls with the square of depth relative to the nearest channel's front: a
		// boat at twice that depth gets 0.25.
		script.volumeFactor = zClose * zClose / (z * z) * 0.25f * 4;
		if (myMotorSoundLoop != null) script.soundLoop = myMotorSoundLoop;
		
		float startX;
		if (isSpawn) {
			startX = RandomUtil.range2(script.left, script.right); 
		}
		else {
			// A new, non-spawn boat enters from the edge opposite its direction; a rightward boat
			// starts at left.
			if (myBoat.xSpeed > 0) startX = script.left;
			else startX = script.right;
		}
		
		myBoat.setScreenX(startX);
		
		script.onFinishCallback = onFloatFinish;
		script.start();

		
	}
	
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
		if (myFloatScript != null) {
			myFloatScript.cancel();
			myFloatScript = null;
		}
	}
	
	protected void doPlay(boolean value) {
		if (myFloatScript != null) {
			myFloatScript.setPlay(value);
		}
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}
	
	private void updateLight() {
		// Colour depends on the boat's current depth, so it is applied after setZ in startMotion
		// and on light changes.
		setDistanceColorTransform(getDob(), myBoat.getZ(), "snow");
	}
	
	private float randomiseSpeedMps() {
		float speedMps = RandomUtil.range2(5, 10);
		if (Math.random() < 0.5) speedMps = -speedMps;
		return speedMps;
	}
	

	public Boat getBoat() {
		return myBoat;
	}
	
}
