/*
 * Shows a snowman in winter when the new-year monitor allows it, built from the "stage/snowman"
 * sprite tree. Stage-model changes and the monitor's visibility signal go through updateContent,
 * which adds or removes the content. Once the content is added, update reveals pieces according to
 * the local date, tints them and starts blinking. A one-shot timer blinks both eyes and re-arms
 * itself at random intervals, and a local-time monitor's "sleep" state freezes the eyes and stops
 * the timer.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.D;
import rs.lib.display.MovieClipPlayer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.texture.SpriteTree;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModelDelta;

public class SnowmanPart extends SpriteTreePart {



    public static boolean DEBUG = false;

    private MovieClipPlayer myLeftEyePlayer;
    private MovieClipPlayer myRightEyePlayer;
    private LocalTimeMonitor mySleepMonitor;

	/**
	 * Plays both eye clips once up to frame 11, then re-arms the timer, so blinks repeat until the
	 * timer is stopped. Only the left player is checked because both players are created together.
	 */
	private EventListener tickBlink = new EventListener() {

		@Override
		public void onEvent(Event event) {
            if (myLeftEyePlayer != null) {
                myLeftEyePlayer.gotoStartFrame();
                myLeftEyePlayer.setEndFrame(11);
                myLeftEyePlayer.setPlay(true);
                myLeftEyePlayer.setInfinitePlay(false);
                myRightEyePlayer.gotoStartFrame();
                myRightEyePlayer.setEndFrame(11);
                myRightEyePlayer.setPlay(true);
                myRightEyePlayer.setInfinitePlay(false);
            }
            scheduleNextBlink();
		}
	};

    private EventListener onSleepChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateEyes();
        }
    };

    /**
     * Re-checks doNeedContent when the new-year monitor toggles the snowman.
     */
    private EventListener onSnowmanVisibleChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateContent();
        }
    };


	public float scale = 1;
	
	/**
	 * One-shot timer for tickBlink; its first delay of 1000 holds until scheduleNextBlink sets a
	 * random one.
	 */
	private Timer myBlinkTimer = new Timer(1000, 1);

	
	public SnowmanPart(String baseName) {
        this(baseName, null);
	}
	
	public SnowmanPart(String baseName, String instanceName) {
		super("stage/snowman", baseName, instanceName);
        setDistance(20);
	}
	
	protected void doDispose() {
        if (mySleepMonitor != null) {
            mySleepMonitor.dispose();
            mySleepMonitor = null;
        }

        if (myLeftEyePlayer != null) {
            myLeftEyePlayer.dispose();
            myLeftEyePlayer = null;
        }

        if (myRightEyePlayer != null) {
            myRightEyePlayer.dispose();
            myRightEyePlayer = null;
        }
        super.doDispose();
	}
	
	protected void doPlay(boolean value) {
		validatePlay();
	}

    /**
     * A full or day change can change the season, so content is re-checked before relighting; a
     * light-only change just retints existing content.
     */
    protected void doStageModelChange(YoStageModelDelta delta)
    {
        if (delta.all || delta.day) {
            updateContent();
            updateLight();
        }
        else if (myContent != null && delta.light) {
            updateLight();
        }
    }

    @Override
    protected boolean doNeedContent() {
        return isAttached() &&
                stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER) &&
                stageModel.newYearMonitor.getShowSnoman();
    }



    protected DisplayObjectContainer doCreateContent(SpriteTree tree) {

        tree.getBaseTexture().filtering = 2;

        // A tree without "Snowman" gives no content and registers no listeners.
        DisplayObjectContainer dob = (DisplayObjectContainer)tree.buildDobForKey("Snowman");
		if (dob == null) return null;

        // Follows stageModel.moment with "sleep" at 20 and "wake" at 9; updateEyes and
        // validatePlay read its state.
        mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
        ArrayList<LocalTimeMonitorEvent> timeEvents = new ArrayList<LocalTimeMonitorEvent>();
        timeEvents.add(new LocalTimeMonitorEvent(20, "sleep"));
        timeEvents.add(new LocalTimeMonitorEvent(9, "wake"));
        mySleepMonitor.setEvents(timeEvents);



        stageModel.newYearMonitor.onSnowmanVisibleChange.add(onSnowmanVisibleChange);

		dob.setScaleX(scale);
		dob.setScaleY(scale);

        myBlinkTimer.onTick.add(tickBlink);

        mySleepMonitor.onEvent.add(onSleepChange);

		// The head is assumed present, and so is the right eye whenever the left eye exists.
		DisplayObjectContainer head = (DisplayObjectContainer)dob.getChildByName("head");
		MovieClip leftEye = (MovieClip)head.getChildByName("leftEye");
		MovieClip rightEye = (MovieClip)head.getChildByName("rightEye");
		if (leftEye != null)
		{
			// For example 15 fps when slowFactor is 2.
			int fps = (int)(30 / D.slowFactor);
			myLeftEyePlayer = new MovieClipPlayer(leftEye);
			myLeftEyePlayer.setFps(fps);
			myRightEyePlayer = new MovieClipPlayer(rightEye);
			myRightEyePlayer.setFps(fps);

		}		
		return dob;
	}

    protected void doAfterAddContent()
    {
        update();
    }

    /**
     * Undoes the registrations made in doCreateContent and stops blinking; each creation adds them
     * again.
     */
    protected void doBeforeRemoveContent()
    {
        myBlinkTimer.onTick.remove(tickBlink);
        myBlinkTimer.stop();
        mySleepMonitor.onEvent.remove(onSleepChange);
        stageModel.newYearMonitor.onSnowmanVisibleChange.remove(onSnowmanVisibleChange);
    }

	private void scheduleNextBlink()
	{
		long delay = (long)RandomUtil.range2(1500, 4000);
		myBlinkTimer.setDelay(delay);
		myBlinkTimer.reset();
		myBlinkTimer.start();			
	}
	
	private void update() {

        if (myContent != null) {
            updateFrame();
            updateLight();
            validatePlay();
        }
	}

    private void updateFrame() {
        Date smTime = stageModel.moment.createLocalDate();
        Date d = smTime;

        int frame;
        // In December the frame is one plus the day delta to endDate, six days before 24 December;
        // other months show the finished snowman.
        if (d.getMonth()+1 == 12) {
            // Only month and day are set, so the year and time of day come from the system clock.
            Date startDate = new Date();
            startDate.setMonth(11);
            startDate.setDate(24);

            if (DEBUG || D.SCREEN_SHOOTING) {
                startDate = new Date();
                startDate.setMonth(11);
                startDate.setDate(24);
            }

            Date endDate = TimeUtil.clone(startDate);
            endDate.setDate(startDate.getDate()-6);

            long delta = TimeUtil.getDayDelta(smTime, endDate);

            // Example: a delta of 3 gives frame 4, which shows button3 but no eyes; results
            // outside 1..7 are clamped.
            frame = (int)(1+delta);
        }
        else {
            frame = 7;
        }

        frame = Math.min(7, Math.max(1, frame));
        D.p("frame=" + frame);

        // Frame 2 adds button2, 3 the head and button1, 4 button3, 5 the eyes, smile and hands, 6
        // the nose and 7 the hat.
        DisplayObjectContainer head = (DisplayObjectContainer)myContent.getChildByName("head");

        myContent.getChildByName("button2").setVisible(frame >= 2);
        head.setVisible(frame >= 3);
        myContent.getChildByName("button1").setVisible(frame >= 3);
        myContent.getChildByName("button3").setVisible(frame >= 4);

        head.getChildByName("leftEye").setVisible(frame >= 5);
        head.getChildByName("rightEye").setVisible(frame >= 5);
        head.getChildByName("smile").setVisible(frame >= 5);

        myContent.getChildByName("leftHand").setVisible(frame >= 5);
        myContent.getChildByName("rightHand").setVisible(frame >= 5);
        head.getChildByName("nose").setVisible(frame >= 6);

        myContent.getChildByName("hat").setVisible(frame >= 7);

        updateEyes();
    }

    /**
     * Asleep, both eyes hold frame 11, where a blink ends, and the timer stops; awake, the eyes go
     * back to the start frame and the timer starts only if idle, so a pending blink keeps its
     * delay.
     */
    private void updateEyes()
    {
        boolean isSleep = RsUtil.equal(mySleepMonitor.getState(),"sleep");
		if (myLeftEyePlayer == null) {
            myBlinkTimer.stop();
        }
        else if (isSleep) {
            myLeftEyePlayer.getMc().gotoAndStop(11);
            myLeftEyePlayer.setPlay(false);
            myRightEyePlayer.getMc().gotoAndStop(11);
            myRightEyePlayer.setPlay(false);
            myBlinkTimer.stop();
        }
        else {
            myLeftEyePlayer.gotoStartFrame();
            myRightEyePlayer.gotoStartFrame();
            if (!myBlinkTimer.isRunning()) myBlinkTimer.start();
        }
    }

    private void updateLight() {
        if (myContent != null) {
            setDistanceColorTransform(myContent, myDistance, "snow");
        }
    }

    /**
     * Blinking runs only while the part is playing and the monitor is not in the "sleep" state.
     */
    private void validatePlay() {
        if (myContent != null) {
            boolean allowPlay = isPlay();

            boolean isSleep = RsUtil.equal(mySleepMonitor.getState(),"sleep");
            allowPlay = allowPlay && myContent!=null && !isSleep;

            if (allowPlay) {
                myBlinkTimer.start();
            } else {
                myBlinkTimer.stop();
            }
        }
    }


}
