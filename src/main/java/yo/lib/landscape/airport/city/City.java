/*
 * Draws the far city: on attach it rolls one on/off flag per window child of "lights_mc", then
 * updateLight tints the body for DISTANCE and, in the dark, shows the lights layer and applies
 * those flags by child index. Light changes rerun updateLight but keep the flags, so the window
 * pattern stays the same until the next attach.
 */
package yo.lib.landscape.airport.city;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The far city: "body_mc" coloured for its distance and the window lights of "lights_mc", of which
 * a random share (set on attach) burns while it is dark.
 */
public class City extends LandscapePart {
	public static final float DISTANCE = 3000;
	/**
	 * Starts empty, so updateLight's window loop does nothing until doAttach has sized it.
	 */
	private boolean[] myWindowOn = new boolean[0];

	public City() {
		super("city_mc");
		setParallaxDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer lights = (DisplayObjectContainer)getContentDob().getChildByName("lights_mc");
		myWindowOn = new boolean[lights.children.size()];
		for (int i = 0; i < myWindowOn.length; i++) {
			// Each window is lit with chance 0.7; with 10 windows about 7 burn.
			myWindowOn[i] = Math.random() < 0.7;
		}
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		setDistanceColorTransform(content.getChildByName("body_mc"), DISTANCE);
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer lights = (DisplayObjectContainer)content.getChildByName("lights_mc");
		lights.setVisible(dark);
		if (!dark) return;
		for (int i = 0; i < myWindowOn.length; i++) {
			DisplayObject w = lights.getChildAt(i);
			w.setVisible(myWindowOn[i]);
			setDistanceColorTransform(w, DISTANCE, "light");
		}
	}
}
