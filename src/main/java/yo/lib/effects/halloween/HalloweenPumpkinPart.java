/*
 * Adds or removes a pumpkin to match the stage day. It checks the Halloween date on attach and on
 * day changes, and disposes the pumpkin on detach.
 */
package yo.lib.effects.halloween;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A lit pumpkin at (x, y) in vector units, shown on Halloween only; its size varies by up to
 * scaleRadiusPercent around identityScale.
 */
public class HalloweenPumpkinPart extends LandscapePart {
	public float x;
	public float y;
	public float scaleRadiusPercent = 0;
	public float identityScale = 1;
	private Pumpkin myPumpkin;

	public HalloweenPumpkinPart(float distance) {
		super("pumpkin");
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		removePumpkin();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) update();
	}

	private void update() {
		boolean want = stageModel.getDay().isNotableDate(MomentDay.NOTABLE_HALLOWEEN);
		// Nothing changes when the pumpkin's presence already matches the date, so repeated day
		// changes keep the same pumpkin and its random scale.
		if (want == (myPumpkin != null)) return;
		if (!want) {
			removePumpkin();
			return;
		}
		myPumpkin = new Pumpkin(myLandscape);
		// Example: identityScale 1 and scaleRadiusPercent 0.2 give a scale between 0.8 and 1.2.
		float scale = identityScale * (1 + scaleRadiusPercent * (float) (Math.random() * 2 - 1));
		myPumpkin.setScale(scale);
		// x and y are in vector units, so the vector scale turns them into display units.
		myPumpkin.setX(x * getVectorScale());
		myPumpkin.setY(y * getVectorScale());
		getContentDob().addChild(myPumpkin);
	}

	private void removePumpkin() {
		if (myPumpkin == null) return;
		myPumpkin.dispose();
		myPumpkin = null;
	}
}
