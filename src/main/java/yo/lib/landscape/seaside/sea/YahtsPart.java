/*
 * Keeps a wind-driven fleet of Yaht parts on the sea while the local time is between sunrise and
 * one hour after sunset and the weather allows. The expected count comes from the temperature and
 * any thunderstorm. A LocalTimeMonitor built from the day's sunrise and sunset supplies the wake
 * or sleep state. When either of these changes, update clears all yachts and, if they are still
 * needed, saturate refills them at random positions. After that, a spawn timer and each finished
 * run top the fleet back up to the expected count. doStart must run before doAttach, since attach
 * uses the monitor.
 */
package yo.lib.landscape.seaside.sea;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.astro.RiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.MathUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class YahtsPart extends LandscapePart {
	private LocalTimeMonitor mySleepMonitor;
	private EventListener tickSpawn = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YahtPart part = addYahtPart();
			if(part != null) {
				part.startMotion();
			}
			
			updateNextSpawn();
		}
		
	};
	private Timer mySpawnTimer;
	private EventListener onSleepChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			update();
		}
		
	};
	/**
	 * True only while the monitor says wake and myExpectedCount is nonzero.
	 */
	private boolean myNeed = false;
	private int myExpectedCount = 0;
	
	public YahtsPart() {
		mySpawnTimer = new Timer(1000, 1);
	}
	
	
	@Override
	protected void doStart() {
		mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
	}
	
	@Override
	protected void doDispose() {
		if(mySleepMonitor != null) {
			mySleepMonitor.dispose();
		}
	}
	
	@Override
	protected void doAttach() {
		updateSleepMonitor();

		// The count is set before findNeed, because findNeed reads myExpectedCount.
		myExpectedCount = findExpectedCount();
		myNeed = findNeed();
		if(myNeed) {
			saturate();
		}
		mySleepMonitor.onEvent.add(onSleepChange);
		
		mySpawnTimer.onTick.add(tickSpawn);
		updateNextSpawn();
	}
	
	@Override
	protected void doDetach() {
		removeAll();
		mySleepMonitor.onEvent.remove(onSleepChange);
		mySpawnTimer.onTick.remove(tickSpawn);
		mySpawnTimer.stop();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if(d.all || d.day) {
			updateSleepMonitor();
			update();
		}
	}
	
	private void update() {
		boolean isChange = false;
		boolean need = findNeed();
		if(myNeed != need) {
			isChange = true;
			myNeed = need;
		}
		
		int expectedCount = findExpectedCount();
		if(myExpectedCount != expectedCount) {
			isChange = true;
			myExpectedCount = expectedCount;
		}
		
		if(isChange) {
			// Any change clears every yacht, so a new count or a wake/sleep switch resets the
			// whole fleet rather than adjusting it.
			removeAll();
			if(myNeed) {
				saturate();
			}
			
			updateNextSpawn();
		}
	}
	
	private boolean findNeed() {
		boolean isWake = RsUtil.equal(mySleepMonitor.getState(), "wake");
		return isWake && myExpectedCount != 0;
	}
	
	private void updateNextSpawn() {
        // The timer runs only while playing, needed and short of the expected count; the last test
        // implies myExpectedCount is at least 1, so the division below cannot be by zero.
        boolean isPlay = isPlay() && myNeed && myExpectedCount > myChildren.size();

		mySpawnTimer.stop();
		if(isPlay) {
            float scale = getVectorScale();
            float speed = findYahtSpeedMps();
            // The delay grows with crossing time and shrinks with fleet size. For example, scale 1
            // and speed 0.8 give 1 / 0.8 * 50 = 62.5, and with 5 yachts expected 62.5 * 1000 / 5 =
            // 12500 ms.
            float channelPixLength = 1.0f / Math.abs(scale * speed) * 50;
			long delayMs = (long)(channelPixLength * 1000 / myExpectedCount );
			mySpawnTimer.setDelay(delayMs);
			mySpawnTimer.reset();
			mySpawnTimer.start();
		}
		
	}

	private int findExpectedCount() {
		Weather w = stageModel.getWeather();
		float temp = w.temperature.getValue();
		// A missing temperature counts as 10, and any temperature at or below zero means no
		// yachts.
		if(Float.isNaN(temp)) temp = 10;
		if(temp <= 0) return 0;
		
		// Rounds the result of passing the temperature, with bounds 1..30 and 1..12, to
		// MathUtil.linearReflection.
		int defaultCount = Math.round(MathUtil.linearReflection(temp, 1, 30, 1, 12));
		
		if(w.sky.thunderstorm.have()) defaultCount = 0;
		
		return defaultCount;
	}

	private void updateSleepMonitor() {
		RiseSetTime rst = stageModel.getDay().getSunRiseSetTime();
		Date sunrise = rst.getRiseTime();
		Date sunset = rst.getSetTime();
		ArrayList<LocalTimeMonitorEvent> list = new ArrayList<LocalTimeMonitorEvent>(); 
		if(sunrise != null && sunset != null) {
			// Sleep starts one hour after the sunset hour and wake at the sunrise hour; if either
			// time is missing, the monitor gets no events.
			float sleepTime = TimeUtil.getRealHour(sunset) + 1;
			float wakeTime = TimeUtil.getRealHour(sunrise);
			list.add(new LocalTimeMonitorEvent(sleepTime, "sleep"));
			list.add(new LocalTimeMonitorEvent(wakeTime, "wake"));
		}
		
		mySleepMonitor.setEvents(list);
	}
	
	@Override
	protected void doPlay(boolean value) {
		updateNextSpawn();
	}
	
	void onYahtFloatFinish(YahtPart part) {
		part.dispose();
		
		// A finished yacht is replaced at once only while the fleet is below the expected count.
		if(myExpectedCount > myChildren.size()) {
			YahtPart newPart = addYahtPart();
			if(newPart != null) {
				newPart.startMotion();
			}
		}
	}
	
	private YahtPart addYahtPart() {
		return addYahtPart(-1);
	}
	
	private YahtPart addYahtPart(int channelIndex) {
		if(channelIndex == -1) channelIndex = randomiseChannelIndex();
		
		YahtPart part = new YahtPart(channelIndex);
		add(part);
		if(part.getDob() == null) {
			// dob was not created, so don't keep an empty part
			remove(part);
			part = null;
		}
		
		return part;
	}
	
	private void saturate() {
		int count = myExpectedCount;
		for(int i = 0; i < count; i++) {
			YahtPart part = addYahtPart();
			if(part != null) {
				// true places each yacht at a random x along its channel, so a refilled sea does
				// not start with every yacht at an edge.
				part.startMotion(true);
			}
		}
	}
	
	private int randomiseChannelIndex() {
		float f = (float)Math.random();
		// Channel 2 gets 20% of yachts, and channels 1 and 0 get 40% each; channel 3 is never
		// chosen here.
		if(f < 0.2f) {
			return 2;
		}
		if(f < 0.6f) {
			return 1;
		}
		return 0;
	}
	
	@Override
	protected boolean doSpecialEvent(String kind) {
		if(RsUtil.equal(kind, "q")) {
			YahtPart part = addYahtPart(-1);
			if(part != null) part.startMotion();
			return true;
		}
		
		return false;
	}

	public Sea getSea() {
		return (Sea)myParent;
	}

	float findYahtSpeedMps() {
	    float windSpeedMps = stageModel.getWindSpeed2d();
        float speedMps;
        // Wind under 4 m/s either way is raised to 4 m/s, with zero wind counted as -4. The result
        // is squared with its sign kept and scaled by 0.05, so wind 2 gives 0.8, wind -6 gives
        // -1.8 and wind 0 gives -0.8.
        if(Math.abs(windSpeedMps) < 4) {
            speedMps = (windSpeedMps > 0 ? 4f : -4f);
        }
        else {
            speedMps = windSpeedMps;
        }
        
        return speedMps * Math.abs(speedMps) * 0.05f;
	}
}
