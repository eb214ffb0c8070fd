/*
 * Wraps a TimeLabel for the given moment in a skinned container and sizes it from the clock
 * format, the dpi scale and the device type. The size is computed when the control is added to the
 * stage and, in debug builds only, again on each time-format change. The transparent flag selects
 * which skin is picked.
 */
package yo.lib.ui;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Moment;

public class TimeIndicator extends RsSkinnedContainer {
	
	private DisplayObjectContainer myTransparentSkin;
	private boolean myIsTransparent = false;
	
	public TimeIndicator(Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}
	
	public void setTransparent(boolean value) {
		if (myIsTransparent == value) return;
		myIsTransparent = value;
		invalidateSkin();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The format listener is attached only in debug builds, and removal below mirrors this
		// condition.
		if (D.debug) RsSystemContext.geti().onTimeFormatChange.add(onTimeFormatChange);
		updateSize();
	}

	@Override
	protected void doStageRemoved() {
		if (D.debug) RsSystemContext.geti().onTimeFormatChange.remove(onTimeFormatChange);
		super.doStageRemoved();
	}

	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		if (myIsTransparent) skin = myTransparentSkin;
		return skin;
	}
	
	public void setTransparentSkin (DisplayObjectContainer value) {
		if (myTransparentSkin == value) return;
		myTransparentSkin = value;
		invalidateSkin();
	}
	
	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateSize();
		}
	};
	
	private void updateSize() {
		float uiScale = stage.getUiManager().dpiScale;
		float width = 145 * uiScale;
		// A 12-hour clock gets 195 instead of 145 units of width to fit the am/pm text.
		if (!RsSystemContext.geti().getTimeFormat().is24Clock()) width = 195 * uiScale;
		float height = 54 * uiScale;
		if (DeviceProfile.isTablet) {
			width *= 2;
			height *= 2;
		}
		// Example: a 24-hour clock at dpiScale 1.5 on a tablet gives 145 × 1.5 × 2 = 435 wide and
		// 54 × 1.5 × 2 = 162 high.
		setSize((int)(width), (int)(height));		
	}
	

}
