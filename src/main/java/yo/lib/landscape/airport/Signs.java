package yo.lib.landscape.airport;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Runway signs: each child of signs_mc is a sign whose "light_mc" glows while it is dark.
 */
public class Signs extends LandscapePart {
	public static final float DISTANCE = 200;

	public Signs() {
		super("signs_mc");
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
			DisplayObjectContainer sign = (DisplayObjectContainer)content.getChildAt(i);
			setDistanceColorTransform(sign.getChildByName("body_mc"), DISTANCE);
			DisplayObject light = sign.getChildByName("light_mc");
			light.setVisible(dark);
			if (dark) setDistanceColorTransform(light, DISTANCE, "light");
		}
	}
}
