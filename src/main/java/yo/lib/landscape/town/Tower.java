package yo.lib.landscape.town;

import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A far tower: a "body" and warning lights ("light") shown in the dark.
 */
public class Tower extends LandscapePart {
	public static final float DISTANCE = 2000;

	public Tower(String name) {
		super(name);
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
		setDistanceColorTransform(getContentDob().getChildByName("body"), DISTANCE);
		DisplayObject light = getContentDob().getChildByName("light");
		if (light == null) return;
		boolean dark = stageModel.light.isDarkForHuman();
		light.setVisible(dark);
		if (dark) setDistanceColorTransform(light, DISTANCE, "light");
	}
}
