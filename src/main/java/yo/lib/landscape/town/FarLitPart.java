/*
 * Base for far town parts. The distance passed to the constructor is applied in doInit and used to
 * tint "body" and, when present, "light" on attach and on every light change.
 */
package yo.lib.landscape.town;

import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A far part of the town at its distance: its "body", and lights ("light") shown in the dark.
 */
public class FarLitPart extends LandscapePart {
	private final float myFarDistance;

	protected FarLitPart(String name, float distance) {
		super(name);
		myFarDistance = distance;
	}

	@Override
	protected void doInit() {
		setDistance(myFarDistance);
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		setDistanceColorTransform(getContentDob().getChildByName("body"), myFarDistance);
		DisplayObject light = getContentDob().getChildByName("light");
		// Parts without lights stop here, after tinting the body.
		if (light == null) return;
		boolean dark = stageModel.light.isDarkForHuman();
		light.setVisible(dark);
		// Lights are hidden in daylight and tinted only while shown.
		if (dark) setDistanceColorTransform(light, myFarDistance, "light");
	}
}
