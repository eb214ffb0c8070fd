/*
 * Builds the town soundscape on a UniversalSoundContext with its own timer queue, an ambient
 * controller and a wind controller without leaves. start subscribes to stage-model changes and
 * applies the model at once. Full or weather changes always reapply it. Astronomy-only changes
 * reapply it only when the sun elevation differs from the cached value, so small astro updates
 * that leave the elevation unchanged cause no work. reflectModel refreshes the context and then
 * updates the wind. setPlay pauses or resumes through the context.
 */
package yo.lib.sound.town;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class TownSoundController {

	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private TownAmbientSoundController myAmbientController;
	private WindSoundController myWindController;

	public TownSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		// Controllers schedule timed sounds on this queue, so it is set before any of them is
		// created.
		mySoundContext.timerQueue = new TimerQueue();
		
		myAmbientController = new TownAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
	}
	
	public void dispose() {
		// Unsubscribing first keeps model events from reaching controllers after they are
		// disposed.
		myStageModel.onChange.remove(onStageModelChange);
		
		myAmbientController.dispose();
		myAmbientController = null;
		
		myWindController.dispose();
		myWindController = null;
		
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	
	/**
	 * NaN until the first full or weather change, so the first astronomy change with a number
	 * always compares unequal.
	 */
	private double myCurrentSunElevation = Double.NaN;

	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event val) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)val).delta;
			if (delta.all || delta.weather) {
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				reflectModel();
			} else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				// The elevation is rounded to float before it is compared, so changes below float
				// precision trigger no reflect.
				float elevation = (float) myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				if (myCurrentSunElevation != elevation) {
					myCurrentSunElevation = elevation;
					reflectModel();
				}
			}
		}
		
	};
	
	private void reflectModel() {
		// The context must read the model before the wind update uses its season data.
		mySoundContext.readStageModel();
		
		myWindController.update();
	}

	public void setPlay(boolean isPlay) {
		mySoundContext.setPlay(isPlay);
	}

}
