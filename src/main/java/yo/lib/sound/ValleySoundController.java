/*
 * Builds the valley soundscape. Wind without leaves, birds, crickets and sheep share one
 * UniversalSoundContext, which has its own timer queue. The town clock instead gets the sound
 * manager and stage model directly. start subscribes to stage-model changes and applies the model
 * at once. reflectModel refreshes the context from the stage model and then updates each
 * context-based controller, so they all read the same fresh values. setPlay must reach the clock
 * separately because it is not built on the context.
 */
package yo.lib.sound;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimerQueue;

import yo.lib.sound.town.TownClockSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class ValleySoundController {

	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdMultiController;
	private CricketSoundController myCricketController;
	private TownClockSoundController myClockController;
	private SheepFlockSoundController mySheepFlockController;
	
	public ValleySoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		// Controllers schedule their sounds on this queue from update, so it must exist before
		// start.
		mySoundContext.timerQueue = new TimerQueue();
		
		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
		
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
		
		myClockController = new TownClockSoundController(stageModel.soundManager, stageModel);
		// This makes the clock quiet: a single chime plays at 0.5 × 0.1 = 0.05 volume.
		myClockController.volumeFactor = 0.1f;
		
		mySheepFlockController = new SheepFlockSoundController(mySoundContext);
		// Puts the sheep partly to one side of the stereo field.
		mySheepFlockController.pan = 0.5f;
	}
	
	public void dispose() {
		// Unsubscribing first keeps late model events from reaching controllers that are being
		// torn down.
		myStageModel.onChange.remove(onStageModelChange);
		
		myClockController.dispose();
		myClockController = null;
		
		myWindController.dispose();
		myWindController = null;
		
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	

	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event val) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)val).delta;
			// Only full, weather or astronomy changes refresh the sounds; the controllers depend
			// on season and sun elevation. Other deltas are ignored.
			if (delta.all || delta.weather) {
				reflectModel();
			} else if (delta.momentModelDelta != null && delta.momentModelDelta.astro)
				reflectModel();
		}
		
	};
	
	private void reflectModel() {
		// This must run first so that each update sees the current season and sun elevation.
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
		mySheepFlockController.update();
	}

	public void setPlay(boolean isPlay) {
		mySoundContext.setPlay(isPlay);
		myClockController.setPlay(isPlay);
	}


}
