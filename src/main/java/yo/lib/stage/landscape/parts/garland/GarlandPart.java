/*
 * Builds a Garland on the content at each attach and disposes it at detach, passes on the play
 * state, and relights it on light changes.
 */
package yo.lib.stage.landscape.parts.garland;

import rs.lib.pixi.Stage;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * New year lamps of the season art, lit in the dark while the new year monitor shows garlands.
 */
public class GarlandPart extends LandscapePart {
	private Garland myGarland;

	public GarlandPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// A new garland is made for each attach, so nothing carries over a detach.
		myGarland = new Garland(getContentDob(), stageModel.ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.setPlay(isPlay());
		updateLight();
	}

	@Override
	protected void doDetach() {
		myGarland.dispose();
		myGarland = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play changes made while detached are picked up from isPlay() at the next attach.
		if (myGarland != null) myGarland.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		float[] v = Stage.getThreadInstance().v;
		// A part without a distance is lit as if at 100 m, in the light material.
		stageModel.findColorTransform(v, Float.isNaN(myDistance) ? 100 : myDistance, LightModel.MATERIAL_LIGHT);
		// The color transform and the darkness flag go to the garland together.
		myGarland.updateLight(v, stageModel.light.isDarkForHuman());
	}
}
