/*
 * Models a street cafe. It tracks whether the stage's local hour lies between openTime and
 * closeTime and signals onOpenChange only when that state flips. It also holds the tables and
 * chair locations that men sit at. Chairs are registered with the StreetLife too, and chair
 * occupancy (a non-null man) feeds randomiseChair, findDensity and the busy count.
 * findCurrentExpectedDensity gives a target occupancy from a per-weekday hour curve, which callers
 * can compare with findDensity. The constructor subscribes to stage changes, and dispose
 * unsubscribes.
 */
package yo.lib.town.cafe;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;
import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.house.Room;
import yo.lib.town.street.StreetLife;

public class Cafe {
	public Signal onOpenChange = new Signal();
	private StreetLife myStreetLife;
	
	/**
	 * Bounds on how long a visit lasts, in milliseconds: 30 to 60 seconds.
	 */
	public Range stayRange = new Range(30*1000, 60*1000);
	
	public String name = null;
	private Room myRoom = null;
	public float openTime = 9;
	/**
	 * closeTime is lower than openTime; TimeUtil.isTimeInside decides how this span across
	 * midnight is matched.
	 */
	public float closeTime = 1;
	private boolean myIsOpen = false;
	/**
	 * Expected occupancy from 0 to 1 by local hour, used for every weekDay value other than 5, 6
	 * and 0.
	 */
	private static final FloatInterpolator ourWorkdaysDensityInterpolator = new FloatInterpolator(new InterpolatorPoint[] {
			new InterpolatorPoint(0, 0),
			new InterpolatorPoint(7, 0),
			new InterpolatorPoint(8, 0.2f),
			new InterpolatorPoint(12, 0.2f),
			new InterpolatorPoint(13, 0.7f),
			new InterpolatorPoint(15, 0.7f),
			new InterpolatorPoint(16, 0.2f),
			new InterpolatorPoint(18, 0.5f),
			new InterpolatorPoint(20, 0.7f),
			new InterpolatorPoint(23, 0.2f)});
	private static final FloatInterpolator ourFridayDensityInterpolator = new FloatInterpolator(new InterpolatorPoint[] {
		new InterpolatorPoint(2, 0),
		new InterpolatorPoint(8, 0.2f),
		new InterpolatorPoint(12, 0.2f),
		new InterpolatorPoint(13, 0.7f),
		new InterpolatorPoint(15, 0.7f),
		new InterpolatorPoint(16, 0.2f),
		new InterpolatorPoint(17, 0.2f),
		new InterpolatorPoint(18, 0.7f),
		new InterpolatorPoint(20, 1),
		new InterpolatorPoint(22, 1),
		new InterpolatorPoint(23, 0.5f)});
	private static final FloatInterpolator ourSaturdayDensityInterpolator = new FloatInterpolator(new InterpolatorPoint[] {
		new InterpolatorPoint(2, 0),
		new InterpolatorPoint(7, 0),
		new InterpolatorPoint(8, 0.2f),
		new InterpolatorPoint(12, 0.5f),
		new InterpolatorPoint(18, 0.7f),
		new InterpolatorPoint(20, 1),
		new InterpolatorPoint(22, 1),
		new InterpolatorPoint(23, 0.5f)});
	private static final FloatInterpolator ourSundayDensityInterpolator = new FloatInterpolator(new InterpolatorPoint[] {
		new InterpolatorPoint(0, 0),
		new InterpolatorPoint(7, 0),
		new InterpolatorPoint(8, 0.2f),
		new InterpolatorPoint(12, 0.5f),
		new InterpolatorPoint(18, 0.5f),
		new InterpolatorPoint(20, 0.2f)});
	private final EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event event) {
			YoStageModelDelta stageModelDelta = (YoStageModelDelta)((DeltaEvent)event).delta;
			// On a day change, the room's sleep and wake times are refreshed before the open state
			// is rechecked.
			if (stageModelDelta.day) updateOpenCloseTime();
			boolean isOpen = checkOpen();
			// Dispatches only on a transition, so repeated stage changes within the same state
			// stay silent.
			if (myIsOpen != isOpen) {
				myIsOpen = isOpen;
				onOpenChange.dispatch(null);
			}
		}
	};
	
	private ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
		myStreetLife.getLandscape().getStageModel().onChange.add(onStageModelChange);
		// The initial state is set directly, with no onOpenChange dispatch.
		myIsOpen = checkOpen(); 
	}
	
	public void dispose() {
		myStreetLife.getLandscape().getStageModel().onChange.remove(onStageModelChange);
		myStreetLife = null;
	}
	
	public void attach() {
		DisplayObjectContainer mc = myStreetLife.getContentDob(); 
		// When a name is set, tables are looked up inside that named child instead of the whole
		// street content.
		if(name != null) mc = (DisplayObjectContainer)mc.getChildByName(name);
		String seasonId = myStreetLife.getLandscape().getStageModel().getDay().getSeasonId();
		boolean isVaseVisible = !RsUtil.equal(seasonId, SeasonMap.SEASON_WINTER) && !RsUtil.equal(seasonId, SeasonMap.SEASON_NAKED);
		int count = myTables.size();
		for(int i = 0; i < count; i++) {
			CafeTable table = myTables.get(i);
			DisplayObjectContainer tableMc = (DisplayObjectContainer)mc.getChildByName(table.name);
			if(tableMc == null) D.severe("tableMc is null");
			DisplayObject vaseMc = tableMc.getChildByName("vase");
			// Vases are hidden in the winter and naked seasons. In other seasons, each table
			// independently loses its vase with a 10% chance.
			if(!isVaseVisible || Math.random() < 0.10) vaseMc.setVisible(false);
		}
	}

	public void detach() {
		int count = myChairs.size();
		for(int i = 0; i < count; i++) {
			CafeChairLocation chair = myChairs.get(i);
			// Releases every chair, whether or not a man is using it.
			chair.setBusy(false);
		}
	}
	
	private void updateOpenCloseTime() {
		if(myRoom == null) return;
		updateRoomSleepWakeTime();
	}

	public void setRoom(Room room) {
		// Setting the same room again skips the copy. A changed openTime or closeTime reaches the
		// room only through setRoom with a different room or through a stage day change.
		if(myRoom == room) return;
		myRoom = room;
		updateRoomSleepWakeTime();
	}

	private void updateRoomSleepWakeTime() {
		// The room sleeps at cafe close and wakes at cafe open.
		myRoom.sleepTime = closeTime;
		myRoom.wakeTime = openTime;
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	public void addChair(CafeChairLocation chair) {
		myChairs.add(chair);
		// The chair also becomes a StreetLife location.
		myStreetLife.addLocation(chair);
	}

	public CafeChairLocation randomiseChair(boolean onlyFree) {
		if(!onlyFree) {
			int index = (int)(myChairs.size() * Math.random());
			return myChairs.get(index);
		} else {
			int busyCount = findBusyCount();
			int freeCount = myChairs.size() - busyCount;
			if(freeCount == 0) return null;
			// Picks the index-th free chair. Example: 5 chairs with chairs 1 and 3 taken gives
			// freeCount 3; with index 2, chair 0 lowers it to 1, chair 2 lowers it to 0, and chair
			// 4 is returned.
			int index = (int)(freeCount * Math.random());
			int count = myChairs.size();
			for(int i = 0; i < count; i++) {
				CafeChairLocation chair = myChairs.get(i);
				if(chair.man != null) continue;
				if(index == 0) return chair;
				index--;
			}
		}
		D.severe("randomiseChair(), unexpected code reach");
		return null;
	}

	public int getChairCount() {
		return myChairs.size();
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	private boolean checkOpen() {
		return TimeUtil.isTimeInside(myStreetLife.getLandscape().getStageModel().moment.getLocalRealHour(), openTime, closeTime);
	}

	public float findCurrentExpectedDensity() {
		MomentModel momentModel = myStreetLife.getLandscape().getStageModel().momentModel;
		int weekDay = momentModel.day.getWeekDay();
		FloatInterpolator densityInterpolator = ourWorkdaysDensityInterpolator;
		// weekDay 5, 6 and 0 select the Friday, Saturday and Sunday curves. Example: on weekDay 5
		// at 19h, the value lies between the 18h point of 0.7 and the 20h point of 1.
		if(weekDay == 5) {
			densityInterpolator = ourFridayDensityInterpolator;
		} else if(weekDay == 6) {
			densityInterpolator = ourSaturdayDensityInterpolator;
		} else if(weekDay == 0) {
			densityInterpolator = ourSundayDensityInterpolator;
		}
		return densityInterpolator.get(momentModel.moment.getLocalRealHour());
	}
	
	public float findDensity() {
		// Share of chairs holding a man; for example, 2 of 8 gives 0.25.
		return ((float)findBusyCount())/((float)myChairs.size());
	}

	private int findBusyCount() {
		int count = myChairs.size();
		int busyCount = 0;
		for(int i = 0; i < count; i++) {
			CafeChairLocation chair = myChairs.get(i);
			if(chair.man != null) busyCount++;
		}
		return busyCount;
	}

	public CafeChairLocation[] getChairPair() {
		// Fixed pair of the second and third chairs, so at least three chairs must have been
		// added.
		return new CafeChairLocation[] {myChairs.get(1), myChairs.get(2)};
	}

	public boolean isGoodWeather() {
		Weather w = myStreetLife.getLandscape().getStageModel().getWeather();
		float t = w.feelsLikeTemperature.safeValue;
		Precipitation precipitation = w.sky.precipitation;
		// Good weather means no rain, no hail, and a feels-like temperature of -5 or above.
		return !precipitation.isRain() && !precipitation.isHail() && !(t < -5); 
	}
}
