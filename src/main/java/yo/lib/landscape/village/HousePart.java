/*
 * Animates a village house: it tints the body, shows randomly chosen lit windows at night unless
 * the occupants are asleep, reshuffles those windows on a random timer and adds a HouseSmoke
 * child. doStart creates the sleep monitor, the date-change monitor and the timer once. doAttach
 * sets today's sleep hours, subscribes to the monitors and applies lighting, and doDetach
 * unsubscribes and stops the timer. The timer runs only while playing and while the lights
 * container is visible; each tick reshuffles the windows and picks a new delay.
 */
package yo.lib.landscape.village;

import java.util.ArrayList;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HousePart extends LandscapePart {
	
	/**
	 * Distance used in the color transform lookups for the body, the window lights and the house
	 * smoke.
	 */
	public static float DISTANCE = 700;
	
	private LocalTimeMonitor mySleepMonitor;
	private DateChangeMonitor myDateChangeMonitor;
	private Timer mySwitchLightTimer;
	private HouseSmoke mySmoke;

	/**
	 * Window numbers grouped by room; each window gets its own coin toss, so the windows of one
	 * room are not lit together.
	 */
	private static final int[][] ROOMS = {
		new int[]{1},
		new int[]{2},
		new int[]{6},
		new int[]{3,4,5}
	};
	/**
	 * The monitor state during sleep hours; any other state, such as the empty string set at
	 * wake-up, counts as awake.
	 */
	private static final String STATE_SLEEP = "sleep";
	
	private EventListener tickSwitchLight = new EventListener() {
		@Override
		public void onEvent (Event event) {
			randomiseWindowLights();
			randomiseSwitchLightTimer();
		}
	};

	/**
	 * A new date can switch between weekday and weekend sleep hours, so the events are rebuilt.
	 */
	private EventListener onDateChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			updateSleepMonitor();
		}
	};
	
	private EventListener onSleepChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			updateWindowLights();
		}
	};
	
	public HousePart(String linkageId) {
		super(linkageId);
	}

	@Override
	protected void doStart()
	{
		Moment m = stageModel.momentModel.moment;
		this.mySleepMonitor = new LocalTimeMonitor(m);
		
		this.myDateChangeMonitor = new DateChangeMonitor(m);
		
		// This initial delay is replaced by a random one when randomiseSwitchLightTimer runs
		// during attach.
		this.mySwitchLightTimer = new Timer(1000, 1);
		this.mySwitchLightTimer.onTick.add(tickSwitchLight);
		
		this.mySmoke = new HouseSmoke();
		add(this.mySmoke);
	}
	
	@Override
	protected void doDispose()
	{
		// A null monitor means doStart never ran, so there is nothing to release.
		if (mySleepMonitor == null) return;
		
		this.mySleepMonitor.dispose();
		this.myDateChangeMonitor.dispose();
		this.mySwitchLightTimer.onTick.remove(this.tickSwitchLight);
		this.mySwitchLightTimer = null;
	}

	@Override
	protected void doAttach()
	{
		// Sleep events are set before subscribing and before update, so updateWindowLights reads a
		// state that matches today's weekday or weekend hours.
		updateSleepMonitor();
		this.mySleepMonitor.onEvent.add(this.onSleepChange);
		this.myDateChangeMonitor.onChange.add(this.onDateChange);
		update();
		
		randomiseWindowLights();
		randomiseSwitchLightTimer();
	}
	
	@Override
	protected void doDetach()
	{
		this.mySleepMonitor.onEvent.remove(this.onSleepChange);
		this.mySwitchLightTimer.stop();
		this.myDateChangeMonitor.onChange.remove(this.onDateChange);
	}

	@Override
	protected void doPlay(boolean value)
	{
		updateSwitchLightTimer();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta event)
	{
		// A full change also reshuffles which windows are lit, not just the tint.
		if (event.all) 
		{
			randomiseWindowLights();
			update();
		}
		else if (event.light) updateLight();
	}
	
	private void update ()
	{
		updateLight();
	}
	
	private void updateLight ()
	{
		String key = VillageUtil.getSnowWhenWinter(stageModel); 
		setDistanceColorTransform(DisplayUtil.findImage(getContentDob(), "body_mc"), DISTANCE, key);
		updateWindowLights();
	}
	
	private void updateWindowLights()
	{
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer charDob = (DisplayObjectContainer)getDob();
		DisplayObjectContainer lightsDob = (DisplayObjectContainer)charDob.getChildByName("lights_mc");
		// Lights show only when it is dark for humans and the monitor is not in the sleep state.
		boolean visibility = dark && !RsUtil.equal(mySleepMonitor.getState(), STATE_SLEEP);
		if (visibility != lightsDob.isVisible()) {
			lightsDob.setVisible(visibility);
		}
		
		// visibility could change in the above code
		if (!visibility) {
			// While the lights are hidden the timer is stopped, so no reshuffle happens unseen.
			this.mySwitchLightTimer.stop();
			return;
		}
		
		// update timer
		updateSwitchLightTimer();

		// Every window child is tinted, including those hidden by randomiseWindowLights, so a
		// later reshuffle shows windows that are already tinted correctly.
		int n = lightsDob.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject c = lightsDob.getChildAt(i);
			setDistanceColorTransform(c, DISTANCE, "light");
		}
		
	}
	
	private void randomiseWindowLights(){
		DisplayObjectContainer charDob = (DisplayObjectContainer)getDob();
		DisplayObjectContainer lightsDob = (DisplayObjectContainer)charDob.getChildByName("lights_mc");

		int n = ROOMS.length;
		for (int i = 0; i < n; i++) {
			int[] room = ROOMS[i];
			int m = room.length;
			for (int j = 0; j < m; j++) {
				int windowNo = room[j];
				boolean show = Math.random() < 0.5;
				// Expects a child named window<N>_mc for every number in ROOMS, for example
				// window6_mc.
				lightsDob.getChildByName("window" + windowNo + "_mc").setVisible(show);
			}
		}
	}
	
	private void randomiseSwitchLightTimer(){
		// update timer
		long delay = (long)(Math.random()*2*60 + 1*60)*1000;
		mySwitchLightTimer.setDelay(delay);
		mySwitchLightTimer.reset();

		updateSwitchLightTimer();
	}
	
	private void updateSwitchLightTimer(){
		DisplayObjectContainer charDob = (DisplayObjectContainer)getDob();

		boolean canRun = isPlay();
		DisplayObjectContainer lightsDob = (DisplayObjectContainer)charDob.getChildByName("lights_mc");
		// If the lights container is missing, only the play state decides whether the timer runs.
		if (lightsDob != null) {
			canRun = canRun && lightsDob.isVisible();
		}
		if (canRun) {
			mySwitchLightTimer.start();
		}
		else {
			mySwitchLightTimer.stop();
		}
	}
	
	private void updateSleepMonitor(){
		// Hours are fractional, so 23.5 means 23:30. The state becomes sleep at fromTime and empty
		// at toTime; on weekends that is 2:00 to 10:00.
		float fromTime = 23.5f;
		float toTime = 7f;
		boolean isWeekend = stageModel.momentModel.day.isWeekend();
		if (isWeekend) {
			fromTime = 2f;
			toTime = 10f;
		}
		ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>();
		events.add(new LocalTimeMonitorEvent(fromTime, STATE_SLEEP));
		events.add(new LocalTimeMonitorEvent(toTime, ""));
		mySleepMonitor.setEvents(events);
	}

}
