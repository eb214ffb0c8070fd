/*
 * Adds pumpkins to the content clip when the day is notable date 1 and disposes them once it no
 * longer is. update runs on attach and on day changes, and play changes reach every pumpkin.
 */
package yo.lib.landscape.town;

import java.util.ArrayList;

import yo.lib.effects.halloween.Pumpkin;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Pumpkins on the front steps on Halloween.
 */
public class HalloweenPart extends LandscapePart {
	/**
	 * Pumpkin places in vector units, x then y.
	 */
	private static final float[] PLACES = {150, 1152, 455, 1152, 810, 1152};
	private ArrayList<Pumpkin> myPumpkins = new ArrayList<Pumpkin>();

	public HalloweenPart() {
		super("halloween");
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		removePumpkins();
	}

	@Override
	protected void doPlay(boolean value) {
		for (int i = 0; i < myPumpkins.size(); i++) {
			myPumpkins.get(i).setPlay(value);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) update();
	}

	private void update() {
		boolean need = stageModel.getDay().isNotableDate(1);
		// Nothing to do when the pumpkins already match the need: present when needed, absent when
		// not.
		if (need == (myPumpkins.size() != 0)) return;
		if (!need) {
			removePumpkins();
			return;
		}
		float s = getVectorScale();
		// PLACES holds x,y pairs, so three pumpkins; with vector scale 2 the first lands at 300,
		// 2304.
		for (int i = 0; i < PLACES.length; i += 2) {
			Pumpkin pumpkin = new Pumpkin(getLandscape());
			pumpkin.setX(PLACES[i] * s);
			pumpkin.setY(PLACES[i + 1] * s);
			// Half size, scaled like the positions.
			pumpkin.setScale(0.5f * s);
			getContentDob().addChild(pumpkin);
			myPumpkins.add(pumpkin);
		}
	}

	private void removePumpkins() {
		for (int i = 0; i < myPumpkins.size(); i++) {
			myPumpkins.get(i).dispose();
		}
		myPumpkins.clear();
	}
}
