/*
 * Base box for one part of a sky that reaches the SkyModel and stage model through its Sky rather
 * than holding them itself. Like Sky, it listens for model changes only while its content is
 * visible and hands each DeltaEvent to doSkyChange, an empty hook for subclasses.
 */
package yo.lib.stage.sky;

import rs.lib.display.RsBox;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class SkyPartBox extends RsBox {
	protected Sky mySky;
	
	public SkyPartBox(Sky sky) {
		mySky = sky;
	}
	
	private EventListener onSkyModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			DeltaEvent e = (DeltaEvent)event;
			doSkyChange(e);
		}
	};
	
	@Override
	protected void setContentVisible(boolean b) {
		// Returning on an unchanged value avoids a duplicate listener or the removal of one never
		// added.
		if (myIsContentVisible == b) return;
		super.setContentVisible(b);
		if (b) getSkyModel().onChange.add(onSkyModelChange);
		else getSkyModel().onChange.remove(onSkyModelChange);
	}
	
	protected void doSkyChange(DeltaEvent e) {
		
	}
	
	public SkyModel getSkyModel() {
		return mySky.getModel();
	}
	
	public YoStageModel getStageModel() {
		return getSkyModel().stageModel;
	}
	
	/**
	 * Each RsBox child gets bounds (0, 0, width, height); children of other types are skipped.
	 */
	protected void layoutExpandChildren() {
		for (DisplayObject o: children) {
			RsBox b = o instanceof RsBox ? (RsBox)o : null;
			if (b == null) continue;
			b.setBounds(0, 0, getWidth(), getHeight());
		}
	}
}
