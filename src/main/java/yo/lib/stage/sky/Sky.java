/*
 * Base display box for a sky view that keeps its YoStage and SkyModel and passes each model change
 * event to doSkyModelChange, an empty hook that subclasses may override. The listener is attached
 * only while content is visible, so a hidden sky receives no change events.
 */
package yo.lib.stage.sky;

import rs.lib.display.RsBox;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.model.SkyModel;

public class Sky extends RsBox {
	protected YoStage myYoStage;
	protected SkyModel myModel;
	
	public Sky(YoStage stage, SkyModel model) {
		myYoStage = stage;
		myModel = model;
	}
	
	private EventListener onSkyModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			DeltaEvent e = (DeltaEvent)event;
			doSkyModelChange(e);
		}
	};
	
	@Override
	protected void setContentVisible(boolean b) {
		// The early return keeps the listener from being added twice or removed when it was never
		// added.
		if (myIsContentVisible == b) return;
		super.setContentVisible(b);
		if (b) myModel.onChange.add(onSkyModelChange);
		else myModel.onChange.remove(onSkyModelChange);
	}
	
	protected void doSkyModelChange(DeltaEvent e) {
		
	}
	
	public YoStage getYoStage() {
		return myYoStage;
	}
	
	public SkyModel getModel() {
		return myModel;
	}
	
	/**
	 * Stretches each RsBox child to cover this box from its origin; other display objects keep
	 * their bounds.
	 */
	protected void layoutExpandChildren() {
		for (DisplayObject o: children) {
			RsBox b = o instanceof RsBox ? (RsBox)o : null;
			if (b == null) continue;
			b.setBounds(0, 0, getWidth(), getHeight());
		}
	}
	
}
