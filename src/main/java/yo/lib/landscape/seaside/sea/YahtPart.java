/*
 * Drives one Yaht boat across a sea channel, with a speed supplied by the parent YahtsPart from
 * the wind. doAttachDob builds the Boat in the channel container, and only then subscribes to the
 * ticker, which advances the run script each frame. startMotion places the boat at a random depth
 * and starts the script. A finished, uncancelled run hands the part back to YahtsPart. Weather
 * changes reset the speed mid-run, and light changes retint the boat.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class YahtPart extends LandscapePart {
	private Boat myBoat;
	private ActorHorizontalRunScript myFloatScript;
	private int myChannelIndex;
	/**
	 * Half of this is the boat scale, so yachts are drawn at 3.5.
	 */
	public static final float IDENTITY_SCALE = 7;
	public static final float SYMBOL_SCALE = 2;
	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) { 
			float dt = stageModel.ticker.lastDeltaMs;
			myFloatScript.tick(dt);
		}
		
	};
	private Script.Callback onFloatFinish = new Script.Callback() {

		@Override
		public void onEvent(Script script) {
			// A cancelled run, as in doDetach, does not report back to the parent.
			if(!myFloatScript.isCancelled()) {
				((YahtsPart)myParent).onYahtFloatFinish(YahtPart.this);
			}
		}
		
	};
	
	public YahtPart(int channelIndex) {
		myChannelIndex = channelIndex;
	}

	@Override
	protected void doAttachDob() {
		YahtsPart parent = (YahtsPart)myParent;
		DisplayObjectContainer channelContainer = ((YahtsPart)myParent).getSea().getChannels()[myChannelIndex];
		
		Sprite boatDo = (Sprite)createDobForKey("Yaht");
		// When the symbol is missing, no boat, dob or ticker listener is created; YahtsPart
		// detects this through a null getDob.
		if(boatDo != null) {
			myBoat = new Boat(boatDo);
			channelContainer.addChild(myBoat);
			myBoat.setScale(IDENTITY_SCALE * 0.5f);
			myBoat.projector = parent.getSea().getActorProjector();
			
			myCreatedDob = myBoat;
			myDob = myBoat;
			stageModel.ticker.onTick.add(tick);
		}
	}
	
	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
		
		if(myFloatScript != null) {
			myFloatScript.cancel();
			myFloatScript = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if(myFloatScript != null) myFloatScript.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		// A weather change or a full change recomputes both speed and tint; a light-only change
		// just retints.
		if(d.all || d.weather) {
			update();
		}
		else if(d.light) {
			updateLight();
		}
	}

	public void startMotion() {
		startMotion(false);
	}
	
	public void startMotion(boolean isRandomX) {
		float vectorScale = getVectorScale();
		
		ChannelInfo channelInfo = Sea.CHANNEL_INFOS[myChannelIndex];
		float z = RandomUtil.range2(channelInfo.z1, channelInfo.z2);
		myBoat.setZ(z);
		myBoat.reflectZ();
		
		// Speed must be set before x is chosen, because the start edge depends on the sign of
		// xSpeed.
		updateSpeed();
		updateLight();
		
		float x;  
		if(isRandomX) {
			x = RandomUtil.range2(channelInfo.x1, channelInfo.x2);
		}
		else {
			// Yachts start exactly on the edge they travel from: x1 when moving right, x2 when
			// moving left, with no allowance for the boat's width.
			x = myBoat.xSpeed > 0 ? channelInfo.x1 : channelInfo.x2;
		}
		// x is in channel units and is scaled once here, for both random and edge starts.
		myBoat.setScreenX(x * vectorScale);
		myBoat.setY(Sea.BOAT_Y * vectorScale);
		
		ActorHorizontalRunScript script = new ActorHorizontalRunScript(myBoat);
		myFloatScript = script;
		script.left = channelInfo.x1 * vectorScale;
		script.right = channelInfo.x2 * vectorScale;
		script.onFinishCallback = onFloatFinish;
		script.setPlay(isPlay());
		script.start();
	}

	//---------------------------
	// behaviour
	//---------------------------
	private void update() {
		updateSpeed();
		updateLight();
	}

	
	
	
	private void updateSpeed() {
		float vectorScale = getVectorScale();
		// The speed comes from the parent's wind-based value, and update calls this again on
		// weather change, so a running yacht picks up the new value.
		float speed = ((YahtsPart)myParent).findYahtSpeedMps();
		myBoat.setSpeedMps(speed * vectorScale);
	}

	//---------------------------
	// behaviour
	//---------------------------
	private void updateLight() {
		DisplayObject content = getDob();
		// Tints the whole boat by its depth using the "snow" setting.
		setDistanceColorTransform(content, myBoat.getZ(), "snow");
	}

	public Boat getBoat() {
		return myBoat;
	}
	
}
