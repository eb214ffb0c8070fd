/*
 * Sets its distance in doInit and tints every child of its clip for DISTANCE on attach and on
 * light changes; it has no light layer or night state.
 */
package yo.lib.landscape.town;

import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The street trees, each a child of "trees", tinted for its distance.
 */
public class Trees extends LandscapePart {
	public static final float DISTANCE = 215;

	public Trees() {
		super("trees");
	}

	@Override
	protected void doInit() {
		setDistance(DISTANCE);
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
		DisplayObjectContainer content = getContentDob();
		// Each tree is tinted on its own, so the loop handles any number of trees.
		for (int i = 0; i < content.children.size(); i++) {
			setDistanceColorTransform(content.getChildAt(i), DISTANCE);
		}
	}
}
