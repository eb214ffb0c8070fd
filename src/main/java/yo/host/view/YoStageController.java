/*
 * Wires a YoStage to app options, the accelerometer and landscape host events, and pauses or
 * resumes its playback. create() builds the stage sized to the device's screen range;
 * afterPreload() then initializes it with the preloaded landscape and subscribes the listeners,
 * which dispose() removes again. Option changes are reapplied on the stage's own thread through
 * glReflectOptions(), whose stage-specific part subclasses supply. Sleep requests are counted so
 * the stage plays again only after every request is released.
 */
package yo.host.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Point;
import rs.lib.sound.RsSoundManager;
import rs.lib.util.RsUtil;

import yo.host.controller.AccelerometerController;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * Controller for YoStage.
 * Initializes, updates open gl stage options and puts the stage to sleep on request.
 *
 */
public abstract class YoStageController {
	private Landscape myLandscape;
	protected YoStage myYoStage;
    protected final Context myContext;

    private AccelerometerController myAccelerometerController;

    /**
     * Queues the reapply onto the stage thread instead of running it on the thread that changed
     * the options.
     */
    private EventListener onOptionsChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if(myYoStage == null) return; // disposed
			myYoStage.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					// Checked again because dispose() may clear the stage between queueing and
					// running.
					if (myYoStage == null) return;
					glReflectOptions();
				}
			});
		}
	};

    /**
     * Queued onto the location's thread controller, where the rotation is then applied.
     */
    private EventListener onParallaxRotationChange = new EventListener() {

        @Override
        public void onEvent(Event e) {
            myYoStage.getModel().getLocation().getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    reflectRotation();
                }
            });
        }
    };

    /**
     * Moves the host-event subscription from the old landscape to the stage's new one, so only the
     * current landscape can open the alarm list.
     */
    private EventListener onLandscapeChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if(myLandscape != null) myLandscape.onHostEvent.remove(onLandscapeHostEvent);
            myLandscape = myYoStage.getLandscape();
            if(myLandscape != null)myLandscape.onHostEvent.add(onLandscapeHostEvent);
        }
    };
    /**
     * Reacts only to the "openAlarmClock" type, and only while a context is held, by starting
     * AlarmListActivity.
     */
    private EventListener onLandscapeHostEvent = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LandscapeHostEvent event = (LandscapeHostEvent) e;
            D.p("onLandscapeHostEvent(), e.type="+event.getType());
            Context context = myContext;
            if(context == null) return;
            if(RsUtil.equal(event.getType(), "openAlarmClock")){
                if(D.debug)throw new RuntimeException("Artificial exception");
                Intent intent = new Intent(context, AlarmListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Without an Activity context the intent gets FLAG_ACTIVITY_NEW_TASK, which
                // Android requires for starting an activity from such a context.
                if(!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    };

	/**
	 * This counter makes sure that if multiple actors require stopping and waking up
	 * they don't break things: the stage plays again only when all sleep requests are released.
	 */
	private int mySleepCounter = 0;

    public YoStageController(YoStage stage, Context context){
        myYoStage = stage;
        myContext = context;
    }
	
	/**
	 * Detaches listeners and drops the stage, including the options listener added in afterPreload().
	 */
	public void dispose(){
        Options.geti().onChange.remove(onOptionsChange);
        if(myAccelerometerController != null) {
            myAccelerometerController.onParallaxRotationChange.remove(onParallaxRotationChange);
            myAccelerometerController = null;
        }
        if(myLandscape != null){
            myLandscape.onHostEvent.remove(onLandscapeHostEvent);
            myLandscape = null;
        }
        myYoStage = null;
	}

    /**
     * The pixel range runs from the smaller side of the smallest screen size to the larger side of
     * the largest, e.g. smallest 720x1280 and largest 1080x1920 give Range(720, 1920).
     */
    public static YoStage create(String hostLandscapeId, MomentModel model, PixiRenderer renderer, RsSoundManager soundManager){
        int minLength = java.lang.Math.min(DeviceProfile.getSmallestScreenSize().x, DeviceProfile.getSmallestScreenSize().y);
        int maxLength = java.lang.Math.max(DeviceProfile.getLargestScreenSize().x, DeviceProfile.getLargestScreenSize().y);
        Range devicePcsRange = new Range(0 + minLength, 0 + maxLength);
        YoStage result = new YoStage(model, renderer, devicePcsRange, soundManager);
        result.name = "YoStage";
        result.getModel().name = "YoStage App";
        result.getModel().clipDir = "clip";
        return result;

    }
	
	/**
	 * Must run after create() and after any setAccelerometerController() call, since the
	 * accelerometer is subscribed only if already set. The landscape is subscribed and selected
	 * even when the load task reports an error, which is then passed to the stage.
	 */
	public void afterPreload(LandscapeLoadTask task) {
		myYoStage.init();
		glReflectOptions();
        Landscape landscape = task.landscape;
        if(landscape != null) landscape.onHostEvent.add(onLandscapeHostEvent);
        Exception error = task.getError();

        myYoStage.selectLandscape(landscape);
        myYoStage.onLandscapeChange.add(onLandscapeChange);
        if(error != null) myYoStage.setLandscapeError(error);

        // Applies the current rotation once before listening, so the stage does not wait for the
        // first change.
        if(myAccelerometerController != null) {
            reflectRotation();
            myAccelerometerController.onParallaxRotationChange.add(onParallaxRotationChange);
        }

        Options.geti().onChange.add(onOptionsChange);

	}

    /**
     * Runs from afterPreload() and from the runnable queued on the stage thread; it sets the fun
     * option on the clouds, then calls the subclass hook.
     */
    private void glReflectOptions(){
        myYoStage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().setEnabled(OptionsGeneral.isFunEnabled());

        doReflectOptions();
    }

    protected abstract void doReflectOptions();


    /**
     * With parallax off the rotation is forced to zero; while the stage is paused the previous
     * rotation is kept.
     */
    private void reflectRotation() {
        Point rotation = myAccelerometerController.getParallaxRotation();
        if(!myYoStage.isParallaxEnabled()) {
            myYoStage.setParallaxRotation(0, 0);
        } else if (myYoStage.isPlay()) {
            myYoStage.setParallaxRotation(rotation.x, rotation.y);
        }
    }

	/**
	 * Pauses whenever the counter is not negative, then counts the request; e.g. two requests
	 * leave the counter at 2.
	 */
	public void requestSleep(){
        if(mySleepCounter >= 0){
		    if (myYoStage != null) myYoStage.setPlay(false);
		    else D.severe("YoStageController.requestSleep(), YoStage missing");
        }
		mySleepCounter++;
		D.p("requestSleep(), mySleepCounter="+mySleepCounter);
	}
	
	/**
	 * Expects the stage's GL thread and only logs otherwise. Play resumes once the counter reaches
	 * zero or below, so after two requests the first release leaves it at 1 and paused, and the
	 * second resumes play.
	 */
	public void releaseSleep(){
		YoStage stage = myYoStage;
		if(stage != null && Thread.currentThread() != stage.thread) D.severeStackTrace("releaseSleep(), not GL thread");
		mySleepCounter--;
		D.p("releaseSleep(), mySleepCounter="+mySleepCounter);
		if(mySleepCounter <= 0){
			if (myYoStage != null) myYoStage.setPlay(true);
			else D.severe("YoStageController.releaseSleep(), YoStage missing"); 
				
		}
	}

    public void setAccelerometerController(AccelerometerController accelerometerController){
        myAccelerometerController = accelerometerController;
    }
}
