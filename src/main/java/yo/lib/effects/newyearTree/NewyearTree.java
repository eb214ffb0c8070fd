/*
 * Drives a prebuilt tree container whose named children (background, branches, stars, two ball
 * groups and a garland) must already exist. The constructor tints every ball once with a random
 * palette colour, starts a Garland on the stage ticker and subscribes to stage model changes and
 * stage-add events, both of which lead to updateLight. When the stage model reports darkness for
 * people, updateLight turns on tap listening, lights branches and balls with a grey light combined
 * with the air transform, and shows the night star if it is on. A tap plays a panned sound and
 * toggles the star. dispose unregisters each of these listeners and disposes the garland.
 */
package yo.lib.effects.newyearTree;

import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Nine ball colours, picked uniformly; (int)(9 * random) stays in 0..8 because random is below
	 * 1, e.g. 0.5 picks index 4.
	 */
	private static final int[] COLORS = new int[] {0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff};
	/**
	 * Passed as is to findColorTransform; the owning part sets it before the tree is shown.
	 */
	public float distance = Float.NaN;
	private boolean myTapListening = false;
	private Point myTempPoint = new Point();
	/**
	 * Toggled by taps and kept across day and night, so it only matters while it is dark.
	 */
	private boolean myIsStarOn = true;
	private float[] ct = CtvUtil.createVector();
	/**
	 * Scratch vector that holds the night transform for branches and balls; it is rebuilt on each
	 * dark update.
	 */
	private float[] ct2 = CtvUtil.createVector();
	private float[] airCt = CtvUtil.createVector();
	private TapListener myTapListener = new TapListener();
	private Landscape myLandscape;
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private Garland myGarland;

	public NewyearTree(Landscape landscape, DisplayObjectContainer ob) {
		myLandscape = landscape;
		myContainer = ob;
		
		myContainer.name = "newyearTree";
		
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsBack");
		
		
		updateBallColors();
		
		DisplayObjectContainer garlandOb = (DisplayObjectContainer)myContainer.getChildByName("garland");
		myGarland = new Garland(garlandOb, myLandscape.getStageModel().ticker);
		myGarland.setNewYearMonitor(myLandscape.getStageModel().newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		
		myContainer.setInteractive(true);
		
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		// Lighting is also refreshed when the container goes on stage, since a light change may
		// arrive before it is shown.
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
	
	}
	
	public void dispose () {
		// Only an active registration is removed; the flag is set in updateLight.
		if (myTapListening) {
			myTapListener.remove();
		}
		myGarland.dispose();
		myGarland = null;
		
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}
	
	private EventListener onAdded = new EventListener() {
		@Override
		public void onEvent (Event e) {
			updateLight();
		}
	};
	
	private EventListener onRemoved = new EventListener() {
		@Override
		public void onEvent (Event e) {
			
		}
	};
	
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
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};
	
	private void updateLight () {
		if (myLandscape == null) {
			return;
		}
		boolean isDriedForHuman = myLandscape.getStageModel().light.isDarkForHuman();
		if (myTapListening != isDriedForHuman) {
			myTapListening = isDriedForHuman;
			if (isDriedForHuman) {
				myTapListener.add(myContainer, onTap);
			}
			else {
				myTapListener.remove();
			}
		}
		
		myLandscape.getStageModel().findColorTransform(airCt, distance, "light");
		
		myLandscape.getStageModel().findColorTransform(ct, distance, "ground");
		// The local ct shadows the field and starts as the ground transform; in the dark it is
		// swapped for ct2, while background and day star keep the ground transform.
		float[] ct = this.ct;
		
		if (isDriedForHuman) {
			CtvUtil.colorLightTransform(ct2, 0x707070);
			// ct2 is first set to a fixed grey light and then combined with airCt, writing the
			// result back into ct2.
			CtvUtil.concatTransforms(ct2, airCt, ct2);
			ct = ct2;
		}
		
		myBackgroundOb.setColorTransform(this.ct);
		myBranchesOb.setColorTransform(ct);
		myStarDayOb.setColorTransform(this.ct);
		
		
		boolean starNightOb = isDriedForHuman && myIsStarOn;
		myStarNightOb.setVisible(starNightOb);
		if (starNightOb) {
			myStarNightOb.setColorTransform(airCt);
		}

		myBallsFrontContainer.setColorTransform(ct);
		myBallsBackContainer.setColorTransform(ct);
		
		
		// The garland gets the air transform and the darkness flag, so it follows the same day and
		// night switch as the star.
		myGarland.updateLight(airCt, isDriedForHuman);
	}

    private void makeTapSound () {
    	Landscape landscape = myLandscape;
    	RsSoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;
		
		String baseSoundId = "light_switch_1";
		String baseSoundLocation = "yolib/";
		String expertSoundLocation = baseSoundLocation + baseSoundId;
		RsSoundPool.Sound sound = soundPool.requestSound(expertSoundLocation);
		Point t = myTempPoint;
		t.x = 0;
		t = DisplayUtil.localToGlobal(myContainer, t);
		t = DisplayUtil.globalToLocal(landscape, t);
		// Maps the container's x across the landscape width to a pan of -1..1 and clamps it, e.g.
		// three quarters across gives 0.5.
		float pan = (t.x / landscape.getWidth())*2 - 1;
		
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, 0.2f));
		sound.start();
	}

	private void updateBallColors () {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}

	private void updateBallColorsInContainer (DisplayObjectContainer displayObjectContainer) {
		int n = displayObjectContainer.children.size();
		for (int i = 0; i < n; i++) {
			// Every child of a ball group must be a container; only balls with a "color" child are
			// tinted, and the colour stays fixed for the tree's lifetime.
			DisplayObjectContainer ball = (DisplayObjectContainer)displayObjectContainer.getChildAt(i);
			DisplayObject colorOb = ball.getChildByName("color");
			if (colorOb != null) {
				int color = COLORS[(int)(COLORS.length * Math.random())];
				CtvUtil.colorLightTransform(colorOb.requestColorTransform(), color);
				colorOb.applyColorTransform();
			}
		}
	}

	public void setPlay(boolean play) {
		myGarland.setPlay(play);
	}

	public DisplayObjectContainer getContainer () {
		return myContainer;
	}
}
