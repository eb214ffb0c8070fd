/*
 * Plays the village's sounds: wind, birds, dogs, other animals, crickets and a quiet white-noise
 * loop, all sharing one UniversalSoundContext with its own TimerQueue. start() subscribes to stage
 * model changes and syncs the sounds at once. After that, only changes to all, the weather or the
 * moment's astro data trigger another sync. dispose() unsubscribes and releases the wind
 * controller and the context.
 */
package yo.lib.landscape.village;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class VillageSoundController {
    private UniversalSoundContext mySoundContext;
    private WindSoundController myWindController;
    private BirdMultiSoundController1 myBirdMultiController;
    private DogMultiSoundController myDogMultiController;
    private VillageAnimalMultiSoundController myAnimalMultiController;
    private YoStageModel myStageModel;
    private CricketSoundController myCricketController;
    private RsGaplessLoop myWhiteNoiseLoop;

    public VillageSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
        myStageModel = stageModel;
        RsSoundManager soundManager = stageModel.soundManager;
        mySoundContext = new UniversalSoundContext(soundManager, stageModel);
        // Each controller gets its own timer queue in the context, which every sub-controller
        // built below shares.
        mySoundContext.timerQueue = new TimerQueue();

        myWindController = new WindSoundController(mySoundContext, windModel);
        myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
        myDogMultiController = new DogMultiSoundController(mySoundContext);
        myAnimalMultiController = new VillageAnimalMultiSoundController(mySoundContext);
        myCricketController = new CricketSoundController(mySoundContext);

        // Gets priority 5 and is added to the context; reflectModel sets its pan and volume.
        RsGaplessLoop whiteNoiseLoop = new RsGaplessLoop(soundManager, "yolib/naked_loop_2.ogg");
        whiteNoiseLoop.priority = 5;
        myWhiteNoiseLoop = whiteNoiseLoop;
        mySoundContext.add(myWhiteNoiseLoop);
    }

    public void dispose() {
        // Removes the listener first, so a later model change cannot run reflectModel on a context
        // that has been disposed.
        myStageModel.onChange.remove(onStageModelChange);

        myWindController.dispose();
        myWindController = null;

        mySoundContext.dispose();
        mySoundContext = null;
    }

    public void start() {
        myStageModel.onChange.add(onStageModelChange);
        // Syncs right away, without waiting for the first change event.
        reflectModel();
    }

    private EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;

            // Only full, weather or astro changes resync the sounds; any other change is ignored.
            if (delta.all || delta.weather) {
                reflectModel();
            }
            else if (delta.momentModelDelta != null) {
                if (delta.momentModelDelta.astro) {
                    reflectModel();
                }
            }
        }
    };

    private void reflectModel() {
        // The context must reread the stage model first, so every update below sees the current
        // values.
        mySoundContext.readStageModel();
        myWindController.update();
        RsGaplessLoop l = myWhiteNoiseLoop;
        // Runs on every sync with center pan and a fixed low volume of 0.04.
        l.run(true);
        l.setPan(0);
        l.setVolume(0.04f);
        myBirdMultiController.update();
        myDogMultiController.update();
        myAnimalMultiController.update();
        myCricketController.update();
    }

    public void setPlay(boolean isPlay) {
        // The play state is held by the shared context, not by each sub-controller.
        mySoundContext.setPlay(isPlay);
    }
}
