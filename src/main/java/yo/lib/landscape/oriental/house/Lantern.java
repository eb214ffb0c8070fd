/*
 * Builds a VerticalStick on the lantern's clip at attach and disposes it at detach. The stick's
 * force comes from the parent House, and updateLight tints body and light for House.DISTANCE on
 * attach and on light changes.
 */
package yo.lib.landscape.oriental.house;

import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A paper lantern hanging from the house: it swings under the wind force of its House and its
 * "light_mc" glows while it is dark.
 */
public class Lantern extends LandscapePart {
	private VerticalStick myStick;

	public Lantern(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		myStick = new VerticalStick(getDob());
		myStick.setName(getDob().name);
		// Tension 10 and a 30 degree limit set how hard and how far the lantern swings.
		myStick.setTensionK(10);
		myStick.maxAngle = 30;
		myStick.setPlay(isPlay());
		// onWindSpeedChange reads myStick with no null check, so it runs here after the stick
		// exists. The parent must be a House, or the cast throws.
		onWindSpeedChange();
		updateLight();
	}

	@Override
	protected void doDetach() {
		myStick.dispose();
		myStick = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play changes can arrive while the part is detached and has no stick.
		if (myStick != null) myStick.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	public void onWindSpeedChange() {
		myStick.setForce(((House)myParent).getLanternWindForce());
	}

	private void updateLight() {
		setDistanceColorTransform(getContentDob().getChildByName("body_mc"), House.DISTANCE);
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObject light = getContentDob().getChildByName("light_mc");
		light.setVisible(dark);
		if (dark) setDistanceColorTransform(light, House.DISTANCE, "light");
	}
}
