/*
 * Tints every child of its clip by distance and shows each child's light only while it is dark.
 * Signs reuses this class with another path and distance.
 */
package yo.lib.landscape.airport;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Apron lanterns: each child of lanterns_mc has a "body_mc" and a "light_mc" shown while it is
 * dark.
 */
public class Lanterns extends LandscapePart {
	public static final float DISTANCE = 250;
	/**
	 * Distance used for every colour transform of this part.
	 */
	private float myDistance;

	public Lanterns() {
		this("lanterns_mc", DISTANCE);
	}

	protected Lanterns(String path, float distance) {
		super(path);
		myDistance = distance;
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
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			// Every child must be a container that holds a "light_mc"; the lookup result is used
			// without a null check.
			DisplayObjectContainer lantern = (DisplayObjectContainer)content.getChildAt(i);
			setDistanceColorTransform(lantern.getChildByName("body_mc"), myDistance);
			DisplayObject light = lantern.getChildByName("light_mc");
			light.setVisible(dark);
			// The light tint is computed only while the light is shown.
			if (dark) setDistanceColorTransform(light, myDistance, "light");
		}
	}
}
