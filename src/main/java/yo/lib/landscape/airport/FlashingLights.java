/*
 * Hooks subclasses into the stage. On attach and on light changes it refreshes myIsDark, then the
 * colours, then the flash. While the part is attached, every stage tick calls updateFlash.
 */
package yo.lib.landscape.airport;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Lights that flash on every tick of the stage while it is dark; their colours follow the light.
 */
abstract class FlashingLights extends LandscapePart {
	protected boolean myIsDark = false;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateFlash();
		}
	};

	protected FlashingLights(String path) {
		super(path);
	}

	@Override
	protected void doAttach() {
		updateLight();
		// Removed again in doDetach, so ticks reach only attached parts.
		stageModel.ticker.onTick.add(tick);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		// Set before the subclass hooks run, so both of them read the current darkness.
		myIsDark = stageModel.light.isDarkForHuman();
		updateColors();
		updateFlash();
	}

	protected abstract void updateColors();

	protected abstract void updateFlash();
}
