/*
 * A landscape actor that draws a pumpkin from a day image and a night layer (body plus inner
 * glow), both pivoted at the day image's bottom centre. The constructor registers for stage model
 * changes and runs updateLight once, so the first frame already matches the current light. Each
 * light change re-tints both layers and decides whether the night layer shows and whether taps are
 * heard. A tap toggles the lamp, re-runs updateLight and plays a panned switch sound, while tick
 * pulses the night alpha whenever that layer is visible.
 */
package yo.lib.effects.halloween;

import rs.lib.DeviceProfile;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.sound.RsSoundPool;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	/**
	 * Ambient luminance below this counts as dark; at or above it the pumpkin shows its day look
	 * only and ignores taps.
	 */
	public float luminanceDark = 0.5f;
	/**
	 * The lamp state flipped by taps; it persists across day and night, so a lamp switched off
	 * stays off the next night.
	 */
	private boolean myIsLightOn = true;
	/**
	 * Tracks whether myTapListener is registered, so add and remove are each called only on a real
	 * change and doDispose removes only a live registration.
	 */
	private boolean myTapListening = false;
	
	/**
	 * The glow pulse climbs from 0 to myGlowPhaseMax at myGlowPhaseSpeed per unit of deltaTime,
	 * then restarts with a new random peak and speed.
	 */
	private float myGlowPhase = 0;
	private float myGlowPhaseMax = 1;
	private float myGlowPhaseSpeed = 0.001f;
	private float[] ct = CtvUtil.createVector();
	private float[] airCt = CtvUtil.createVector();
	private Point myTempPoint = new Point();
	private DisplayObject myDayOb;
	private DisplayObjectContainer myNightOb;
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;
	private TapListener myTapListener = new TapListener();

	public Pumpkin(Landscape landscape) {
		super(landscape, new DisplayObjectContainer());
		
		name = "pumpkin";
		
		setInteractive(true);
		
		TextureAtlas atlas = landscape.getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas();
		Sprite image;
		
		
		image = atlas.createImage("PumpkinDay");
		image.name = "day";
		image.setPivotX(image.getWidth()/2);
		image.setPivotY(image.getHeight());
		
		myDayOb = image;
		getContainer().addChild(myDayOb);
		
		DisplayObjectContainer night = new DisplayObjectContainer();
		// The night container copies the day image's pivot so both layers sit on the same
		// bottom-centre point.
		night.setPivotX(((Sprite)myDayOb).getWidth()/2);
		night.setPivotY(((Sprite)myDayOb).getHeight());
		myNightOb = night;
		myNightOb.name = "night";
		getContainer().addChild(myNightOb);
		
		myNightBodyOb = atlas.createImage("PumpkinNightBody");
		myNightOb.addChild(myNightBodyOb);

		myNightInnerGlowOb = atlas.createImage("PumpkinNightInnerGlow");
		myNightInnerGlowOb.setX(12.349998f);
		myNightInnerGlowOb.setY(18.150002f);
		myNightOb.addChild(myNightInnerGlowOb);
		
		// [0, 0] is a bottom of the object
		Point size = new Point();
		// Measured once the day and night images are in the container.
		DisplayUtil.findSize(this, size);
		setWidth(size.x);
		setHeight(size.y);
		
		// The hit area is at least 30 density units on each side and centred on the origin, e.g. a
		// 20x40 measurement at density 2 becomes 60x60.
		size.x = Math.max(size.x, 30*DeviceProfile.density);
		size.y = Math.max(size.y, 30*DeviceProfile.density);
		hitArea = new Rectangle(-size.x/2, -size.y/2, size.x, size.y);
		
		landscape.getStageModel().onChange.add(onStageModelChange);
		
		updateLight();
		
	}
	
	@Override
	public void doDispose () {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		if (myTapListening) {
			myTapListener.remove();
		}
		super.doDispose();
	}
	
	@Override
	public void tick (float deltaTime) {
		super.tick(deltaTime);
		// The pulse only advances while the night layer is shown, so it resumes from its last
		// phase when night returns.
		if (myNightOb.isVisible()) {
			myGlowPhase += myGlowPhaseSpeed*deltaTime;
			if (myGlowPhase > myGlowPhaseMax) {
				myGlowPhase = 0;
				// The new peak is clamped to 0.5..1 and the new speed falls between 0.00005 and
				// 0.00045.
				myGlowPhaseMax = (float)Math.min(1, 0.5 + Math.random() * 0.8);
				myGlowPhaseSpeed = (float)((0.05f + 0.4f * Math.random())/1000);
			}
			// v rises linearly from 0 to the peak at mid-phase and falls back to 0; with peak 1
			// and phase 0.25, v is 0.5, giving body alpha 0.5 and glow alpha 0.8.
			float v = myGlowPhaseMax - 2 * Math.abs(myGlowPhase - myGlowPhaseMax/2);
			float alpha = (float)Math.min(1, 0.2 + 0.6 * v);
			myNightBodyOb.setAlpha(alpha);
			
			alpha = (float)Math.min(1, 0.4 + 0.8 * v);
			myNightInnerGlowOb.setAlpha(alpha);
		}
	}

	private EventListener onStageModelChange  = new EventListener() {
		@Override
		public void onEvent (Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		@Override
		public void handle (RsMotionEvent e) {
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
	};

	private void updateLight () {
		if (myLandscape == null) {
			return;
		}
		// The night layer needs both darkness and the lamp on, but tap listening depends on
		// darkness alone, so a switched-off pumpkin can still be tapped back on.
		boolean isDark = myLandscape.getStageModel().light.findAmbientLightLuminance() < luminanceDark;
		boolean nightVisible = isDark && myIsLightOn;
		if (myTapListening != isDark) {
			myTapListening = isDark;
			if (isDark) {
				myTapListener.add(this, onTap);
			}
			else {
				myTapListener.remove();
			}
		}
		
		float distance = 0;
		// When no distance was set, it is derived from depth, e.g. z 200 at 40 pixels per meter
		// gives 5.
		if (Float.isNaN(this.distance)) {
			distance = getZ()/myLandscape.pixelsPerMeter;
		}
		else {
			distance = this.distance;
		}

		myLandscape.getStageModel().findColorTransform(ct, distance);
		myLandscape.getStageModel().findColorTransform(airCt, distance, "light");
		
		myDayOb.setColorTransform(ct);
		
		myNightOb.setVisible(nightVisible);
		if (nightVisible) {
			// The "light" transform is only applied while the night layer is visible; the day
			// image is re-tinted on every call.
			myNightOb.setColorTransform(airCt);
		}
		
	}
	
	private void makeTapSound (boolean isOn) {
		Landscape landscape = getLandscape();
		RsSoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;
		
		String baseSoundId = isOn?"light_switch_1":"light_switch_1";
		String baseSoundLocation = "yolib/";
		String expertSoundLocation = baseSoundLocation + baseSoundId;
		RsSoundPool.Sound sound = soundPool.requestSound(expertSoundLocation);
		Point t = myTempPoint;
		t.x = 0;
		t = DisplayUtil.localToGlobal(this, t);
		t = DisplayUtil.globalToLocal(landscape, t);
		// Maps the pumpkin's x across the landscape width to a pan of -1..1, e.g. a quarter of the
		// way across gives -0.5, then clamps it.
		float pan = (t.x / landscape.getWidth())*2 - 1;
		
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, 0.2f));
		sound.start();
	}
}
