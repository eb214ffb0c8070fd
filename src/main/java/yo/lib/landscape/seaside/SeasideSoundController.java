/*
 * Drives the seaside ambient sound from the stage model. A shared sound context reads the model,
 * and a cricket controller updates from that context. start() subscribes to model changes and
 * applies the current state at once. Only changes to everything, to weather or to astronomy
 * trigger a new reading; dispose() unsubscribes and releases the context.
 */
package yo.lib.landscape.seaside;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsSoundManager;

import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class SeasideSoundController  {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private CricketSoundController myCricketController;

	public SeasideSoundController(YoStageModel stageModel) {
		myStageModel = stageModel;
		RsSoundManager soundManager = stageModel.soundManager;
		mySoundContext = new UniversalSoundContext(soundManager, stageModel);
		myCricketController = new CricketSoundController(mySoundContext);
	}
	
	public void dispose() {
		// dispose clears the context, so setPlay must not be called afterwards.
		myStageModel.onChange.remove(onStageModelChange);
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	
	private void reflectModel() {
		// The context is read before the cricket controller updates, so the controller sees fresh
		// values.
		mySoundContext.readStageModel();
		myCricketController.update();
	}
	
	private EventListener onStageModelChange = new EventListener () {

		public void onEvent(Event event) {
			DeltaEvent de = (DeltaEvent)event;
			YoStageModelDelta delta = (YoStageModelDelta)de.delta;
			// Astronomy changes arrive inside the nested moment delta, which may be null when only
			// other parts changed.
			if (delta.all || delta.weather) reflectModel();
			else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) reflectModel();
		}};
	
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}

}
