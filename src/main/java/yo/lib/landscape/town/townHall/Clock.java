/*
 * Runs the town-hall clock face: it creates hour and minute ClockHandle objects for named children
 * of the container, a clock sound controller and a one-second timer. Live mode is on only while
 * the moment is live and play is on; validateLiveMode rechecks this on moment changes and in
 * setPlay, attaching or detaching the timer listener. While live, timer ticks and update() pass
 * the local time to reflectLiveTime, which forwards it to the handles only when the minute
 * changes. Taps ask the host to open the alarm clock.
 */
package yo.lib.landscape.town.townHall;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.D;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.util.Timer;

import yo.lib.sound.town.TownClockSoundController;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.model.YoStageModel;

public class Clock {
	
	private TownClockSoundController mySoundController;
	private DisplayObjectContainer myContainer;
	private Moment myMoment;
	private Ticker myTicker;
	private ArrayList<ClockHandle> myHandles;
	private boolean myIsPlay;
	private boolean myIsLiveMode;
	private Timer myLiveTimer;
	/**
	 * Minute count last forwarded to the handles; it starts at 0, so the first live reading passes
	 * through.
	 */
	private long myLastLiveMinuteCount;
	private Landscape myLandscape;
	private TapListener myTapListener = new TapListener();

	public Clock(Landscape landscape, DisplayObjectContainer container) {
		myHandles = new ArrayList<ClockHandle>();
		myIsPlay = false;
		myIsLiveMode = false;
		
		myLandscape = landscape;
		YoStageModel stage = landscape.getStageModel();
		myTicker = stage.ticker;
		myMoment = stage.moment;
		myContainer = container;
		
		myLiveTimer = new Timer(1000);
		myMoment.onChange.add(onMomentChange);
		
		mySoundController = new TownClockSoundController(stage.soundManager, stage);

		myHandles.add(new ClockHandle(this, "hours", container.getChildByName("hour_handle")));
		myHandles.add(new ClockHandle(this, "minutes", container.getChildByName("minute_handle")));

		if (D.debug) {
			
		}
		
		//stage and alarm clock interactivity
	    myContainer.setInteractive(true);
	    myTapListener.add(myContainer, onTap);

	    // myIsPlay is still false here, so this call never turns live mode on; that happens only
	    // after setPlay(true).
	    validateLiveMode();
	}
	
	public void dispose()
	{
		myTapListener.remove();
		
		myMoment.onChange.remove(onMomentChange);
		
		  for (int i = 0, n = myHandles.size(); i < n; i++) {
			  myHandles.get(i).dispose();
		  }
		  myHandles = null;
		  
		  // The tick listener is attached only in live mode, so it is removed only then.
		  if (myIsLiveMode) {
		    myLiveTimer.onTick.remove(onLiveSecond);
		    myLiveTimer.stop();
		    
		  }
		  myLiveTimer = null;
		  
		  mySoundController.dispose();
		  mySoundController = null;
	}
	public void update () {
		if (myIsLiveMode) reflectLiveTime(getMoment().requestLocalTime());
	}
	
	private void validateLiveMode() {
		boolean mode = myMoment.isLive() && myIsPlay;
		if (myIsLiveMode != mode) {
			myIsLiveMode = mode;
			myLiveTimer.setPlay(myIsLiveMode);
			if (myIsLiveMode) {
				myLiveTimer.onTick.add(onLiveSecond);
				reflectLiveTime(getMoment().requestLocalTime());
			} else {
				myLiveTimer.onTick.remove(onLiveSecond);
			}
		}
	}
	
	private void reflectLiveTime(Date time) {
		// Whole minutes since the epoch, e.g. 125000 ms gives 2, so handles update once per minute
		// even though the timer ticks every second.
		long minuteCount = (long)(time.getTime() / 60000d);
		if (myLastLiveMinuteCount != minuteCount) {
			myLastLiveMinuteCount = minuteCount;
			for (int i = 0, n = myHandles.size(); i < n; i++) {
				myHandles.get(i).liveSecond(time);
			}
		}
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay != value) {
			// The sound controller hears only real play changes, since an equal value returns
			// early.
			mySoundController.setPlay(value);
			myIsPlay = value;
			validateLiveMode();
		}
	}
	
	  private EventListener onMomentChange = new EventListener() {
	    public void onEvent(Event event) {
	      validateLiveMode();
	    }
	  };
	  
	  
	  private EventListener onLiveSecond = new EventListener() {
		  @Override
		public void onEvent(Event event) {
			  Date time = getMoment().requestLocalTime(); 
			  reflectLiveTime(time);
		}
	  };
	  
	  private TapListener.Handler onTap = new TapListener.Handler() {
		  @Override
		public void handle(RsMotionEvent e) {
			  // Taps are ignored when appRole equals 4.
			  if (myLandscape.getStageModel().appRole != 4) {
				  myLandscape.dispatchHostEvent(new LandscapeHostEvent("openAlarmClock"));
			  }
		}
	  };

	
	public Moment getMoment()
	{
		return myMoment;
	}
	
	public Ticker getTicker()
	{
		return myTicker;
	}
	
	public TownClockSoundController getSoundController () {
		return mySoundController;
	}
	
}
