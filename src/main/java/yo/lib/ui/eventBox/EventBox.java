/*
 * Sizes itself to the Christmas badge when the badge is due at the moment's local time, and to
 * zero otherwise. The badge is checked again at every layout, so the box only appears or vanishes
 * when it is laid out again.
 */
package yo.lib.ui.eventBox;

import rs.lib.controls.RsControl;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlas;

import yo.lib.model.location.moment.MomentModel;

/**
 * Corner box for badges of coming events (the Christmas countdown); it has no size while no
 * badge is due.
 */
public class EventBox extends RsControl {
	private ChristmasBadge myChristmasBadge;
	private MomentModel myMomentModel;

	public EventBox(Stage stage, TextureAtlas atlas, MomentModel momentModel) {
		name = "eventBox";
		myMomentModel = momentModel;
		myChristmasBadge = new ChristmasBadge(stage, atlas, momentModel);
		addChild(myChristmasBadge);
	}

	@Override
	protected void doDispose() {
		myChristmasBadge.dispose();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		boolean need = myChristmasBadge.need(myMomentModel.moment.requestLocalTime());
		myChristmasBadge.setVisible(need);
		float w = 0;
		float h = 0;
		if (need) {
			// The badge is validated before its size is read, so width and height match its
			// current content.
			myChristmasBadge.validate();
			w = myChristmasBadge.getWidth();
			h = myChristmasBadge.getHeight();
		}
		// Both w and h stay 0 when the badge is hidden, so the box takes no room.
		setSizeInternal(w, h, false);
	}
}
