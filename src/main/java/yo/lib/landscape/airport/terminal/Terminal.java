/*
 * Recolours the terminal for DISTANCE on attach and whenever the stage light changes. In the dark
 * the whole "lights_mc" layer is shown and tinted in the "light" style; otherwise it is hidden.
 */
package yo.lib.landscape.airport.terminal;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The terminal building; the airport works round the clock, so its windows ("lights_mc") are lit
 * whenever it is dark.
 */
public class Terminal extends LandscapePart {
	/**
	 * One distance for both body and lights, so they share one tint.
	 */
	public static final float DISTANCE = 280;

	public Terminal() {
		super("terminal_mc");
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		setDistanceColorTransform(content.getChildByName("body_mc"), DISTANCE);
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObject lights = content.getChildByName("lights_mc");
		lights.setVisible(dark);
		// Tinting only when shown skips work on a hidden layer.
		if (dark) setDistanceColorTransform(lights, DISTANCE, "light");
	}
}
