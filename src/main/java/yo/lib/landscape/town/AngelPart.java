/*
 * Shows its clip only while attached. On attach and on light changes it tints "body" in the ground
 * style, plus an optional "snow" layer, for the monument's distance.
 */
package yo.lib.landscape.town;

import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The angel statue put on the monument on Valentine's day: "body", and "snow" on it in winter.
 */
public class AngelPart extends LandscapePart {

	public AngelPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// The clip is hidden on detach, so attaching is what reveals it.
		getDob().setVisible(true);
		updateLight();
	}

	@Override
	protected void doDetach() {
		getDob().setVisible(false);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		setDistanceColorTransform(getContentDob().getChildByName("body"), Monument.DISTANCE, "ground");
		DisplayObject snow = getContentDob().getChildByName("snow");
		// The snow layer may be missing; then only the body is tinted.
		if (snow != null) setDistanceColorTransform(snow, Monument.DISTANCE, "snow");
	}
}
