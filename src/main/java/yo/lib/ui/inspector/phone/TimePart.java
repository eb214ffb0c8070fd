/*
 * Puts a TimeLabel bound to the moment into the phone inspector. update and doDetach do nothing,
 * and the label is created only on the first attach, so it survives detaching.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.pixi.DisplayObject;

import yo.lib.ui.TimeLabel;

/**
 * The time of the shown moment in the header; the label follows the moment by itself.
 */
public class TimePart extends PhoneInspectorPart {
	private TimeLabel myLabel;

	@Override
	protected void doAttach() {
		if (myLabel == null) myLabel = new TimeLabel(myHost.getMomentModel().moment);
	}

	@Override
	protected void doDetach() {
	}

	@Override
	public void update() {
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}
}
