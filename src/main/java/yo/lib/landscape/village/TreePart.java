/*
 * Makes the tree a stick that sways with the 2d wind force. It recolours the tree when the
 * weather, light or day changes, and frees the stick on detach.
 */
package yo.lib.landscape.village;

import rs.lib.physics.PhysicsUtil;
import rs.lib.physics.VerticalStick;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The lone tree on the hill: it bends with the 2d wind and is coloured for its distance, with snow
 * light in winter.
 */
public class TreePart extends LandscapePart {
	public static final float DISTANCE = 500;
	private VerticalStick myStick;

	public TreePart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// The stick is made only here, so myStick is null before attach and after detach. The
		// tension and the angle limit set how stiffly and how far the tree bends.
		myStick = new VerticalStick(getContentDob().getChildByName("tree_mc"));
		myStick.setTensionK(30);
		myStick.maxAngle = 5;
		myStick.setPlay(isPlay());
		// This runs after the stick exists, since update() sets the stick's force.
		update();
	}

	@Override
	protected void doDetach() {
		myStick.dispose();
		myStick = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// The null check covers play changes that arrive while the part is detached.
		if (myStick != null) myStick.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A weather change or a full change redoes both wind and colour; a light or day change
		// alone needs only the colour.
		if (delta.all || delta.weather) update();
		else if (delta.light || delta.day) updateLight();
	}

	private void update() {
		float speed = stageModel.getWindSpeed2d();
		// A NaN wind speed means the wind is unknown, so the tree stands still with zero force.
		myStick.setForce(Float.isNaN(speed) ? 0 : PhysicsUtil.computeWindForce(speed, 1));
		updateLight();
	}

	private void updateLight() {
		setDistanceColorTransform(getContentDob(), DISTANCE, VillageUtil.getSnowWhenWinter(stageModel));
	}
}
