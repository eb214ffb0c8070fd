/*
 * Street lantern whose VerticalStick lives from attach to detach, pushed by the force its Lanterns
 * parent reports. Body and light are tinted for the distance given to the constructor.
 */
package yo.lib.landscape.town;

import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A street lantern swinging in the wind of its Lanterns; "body_mc" and "light_mc", lit in the dark.
 */
public class Lantern extends LandscapePart {
	private float myLanternDistance;
	private VerticalStick myStick;

	public Lantern(float distance, String name) {
		super(name);
		myLanternDistance = distance;
	}

	@Override
	protected void doAttach() {
		myStick = new VerticalStick(getDob());
		myStick.setName(getDob().name);
		myStick.setTensionK(10);
		// A 20 degree limit, narrower than the swing allowed on the pagoda lanterns.
		myStick.maxAngle = 20;
		myStick.setPlay(isPlay());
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
		if (myStick != null) myStick.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	public void onWindSpeedChange() {
		// The null check lets the parent call this while the lantern is detached; the parent must
		// be a Lanterns.
		if (myStick != null) myStick.setForce(((Lanterns)myParent).getLanternWindForce());
	}

	private void updateLight() {
		setDistanceColorTransform(getContentDob().getChildByName("body_mc"), myLanternDistance);
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObject light = getContentDob().getChildByName("light_mc");
		// "light_mc" must exist; it is shown and tinted only in the dark.
		light.setVisible(dark);
		if (dark) setDistanceColorTransform(light, myLanternDistance, "light");
	}
}
