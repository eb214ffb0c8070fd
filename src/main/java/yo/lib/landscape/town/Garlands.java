/*
 * Wraps each container child of "garlands" in a Garland on attach and disposes them on detach.
 * Play changes go to every garland. On light changes the colour for DISTANCE is found once and
 * shared by all garlands, together with the dark flag.
 */
package yo.lib.landscape.town;

import java.util.ArrayList;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * New year garlands across the street: every child of "garlands" is one garland, lit in the dark
 * of the new year season.
 */
public class Garlands extends LandscapePart {
	public static final float DISTANCE = 225;
	private ArrayList<Garland> myGarlands = new ArrayList<Garland>();
	/**
	 * Colour vector reused by each updateLight.
	 */
	private float[] myCt = CtvUtil.createVector();

	public Garlands() {
		super("garlands");
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			DisplayObject dob = content.getChildAt(i);
			// Children that are not containers get no Garland.
			if (!(dob instanceof DisplayObjectContainer)) continue;
			Garland garland = new Garland((DisplayObjectContainer)dob, stageModel.ticker);
			garland.setNewYearMonitor(stageModel.newYearMonitor);
			garland.setPlay(isPlay());
			myGarlands.add(garland);
		}
		updateLight();
	}

	@Override
	protected void doDetach() {
		for (int i = 0; i < myGarlands.size(); i++) {
			myGarlands.get(i).dispose();
		}
		// Cleared so a later attach starts empty instead of adding duplicates.
		myGarlands.clear();
	}

	@Override
	protected void doPlay(boolean value) {
		for (int i = 0; i < myGarlands.size(); i++) {
			myGarlands.get(i).setPlay(value);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		stageModel.findColorTransform(myCt, DISTANCE);
		boolean dark = stageModel.light.isDarkForHuman();
		for (int i = 0; i < myGarlands.size(); i++) {
			myGarlands.get(i).updateLight(myCt, dark);
		}
	}
}
