/*
 * Builds the ambient sound for one stage: a shared UniversalSoundContext with its own timer queue,
 * wind, bird, pond and cricket controllers, and a brook gapless loop added to that context.
 * start() subscribes to stage-model changes and applies the current model once. Each relevant
 * change re-reads the model into the context, then updates wind, the brook and the remaining
 * controllers. After dispose() the wind controller and context are null, so reflectModel and
 * setPlay must not run again.
 */
package yo.lib.landscape.oriental;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.PondSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class OrientalSoundController {
	private WindSoundController myWindController;
	private UniversalSoundContext mySoundContext;
	private BirdMultiSoundController1 myBirdMultiController;
	private PondSoundController myPondController;
	private RsGaplessLoop myBrookLoop;
	private CricketSoundController myCricketController;
	private YoStageModel myStageModel;

	public OrientalSoundController(YoStageModel stageModel, DynamicWindModel dynamicWindModel) {
		myStageModel = stageModel;

		RsSoundManager sm = stageModel.soundManager;

		mySoundContext = new UniversalSoundContext(sm, stageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myWindController = new WindSoundController(mySoundContext, dynamicWindModel);
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myPondController = new PondSoundController(mySoundContext);

		myCricketController = new CricketSoundController(mySoundContext);

		RsGaplessLoop brook = new RsGaplessLoop(sm, "yolib/brook_loop_1.ogg");
		brook.priority = 1;
		myBrookLoop = brook;
		mySoundContext.add(myBrookLoop);
	}
	
	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}

	private void reflectModel() {
        UniversalSoundContext c = mySoundContext;
        
        // The context is refreshed first because c.tem is read after this call.
        c.readStageModel();
        myWindController.update();
        RsGaplessLoop brook = myBrookLoop;
        
        float vol = Float.NaN;
		// The brook plays at volume 1 when the temperature is unknown (NaN) or above -2. Otherwise
		// vol stays NaN and the loop is disabled. For example, tem = -5 leaves NaN and calls
		// run(false), while tem = 0 gives 1.
		vol = Float.isNaN(c.tem) || c.tem > -2 ? 1: vol;
		
        boolean enabled = !Float.isNaN(vol);
		
        brook.run(enabled);
        if (enabled) {
        	brook.setPan(1);
        	// The effective volume is 1 * 0.2 * 4 = 0.8, with pan fixed at 1.
        	brook.setVolume(vol * 0.2f * 4);
        }
        
        myBirdMultiController.update();
        myPondController.update();
        myCricketController.update();
    }

	private EventListener onStageModelChange = new EventListener() {
        
        @Override
        public void onEvent(Event event) {
            // The event must be a DeltaEvent carrying a YoStageModelDelta, or the casts throw
            // ClassCastException.
            YoStageModelDelta smd = (YoStageModelDelta)((DeltaEvent)event).delta;
            // Both branches do the same thing: a full, weather or moment change reapplies the
            // whole model, and any other delta is ignored.
            if (smd.all || smd.weather) {
                reflectModel();
            }
            else if (smd.momentModelDelta != null) {
                reflectModel();
            }
        }
    };

	/**
	 * This only forwards to the shared context, which is null after dispose().
	 */
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}

}
