/*
 * Draws one village house whose body is tinted by distance and whose window light shows only while
 * it is dark and the occupants are awake, using the sleep and wake times in HouseInfo. Attaching
 * creates a LocalTimeMonitor on the stage moment that switches between "sleep" and "wake". Both
 * its events and stage light or astro changes lead to updateWindowsLight. The monitor must exist
 * before updateLight runs, which is why doAttach builds it first, and doDetach unhooks the
 * listener before disposing it.
 */
package yo.lib.landscape.seaside.village;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;

public class HousePart extends LandscapePart {
	private HouseInfo myInfo;
	private GarlandPart myGarland;
	private LocalTimeMonitor mySleepMonitor;

	public HousePart(String name, HouseInfo info) {
		super(name);
		myInfo = info;
		// The garland child is created only when the info asks for it, and is added here so it
		// attaches along with the house.
		if (myInfo.garland) {
			myGarland = new GarlandPart("garland_mc");
			add(myGarland);
		}
	}

	protected void doAttach() {
		mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
		mySleepMonitor.onEvent.add(onSleepChange);
		ArrayList<LocalTimeMonitorEvent> list = new ArrayList<LocalTimeMonitorEvent>();
		list.add(new LocalTimeMonitorEvent(myInfo.sleep, "sleep"));
		list.add(new LocalTimeMonitorEvent(myInfo.wake, "wake"));
		// After this the monitor's state is one of the two labels, and updateWindowsLight compares
		// it against "wake".
		mySleepMonitor.setEvents(list);
		updateLight();
	}

	protected void doDetach() {
		mySleepMonitor.onEvent.remove(onSleepChange);
		mySleepMonitor.dispose();
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		// Light is refreshed on a full change, a light change or an astro change inside the moment
		// delta, and other deltas leave it alone.
		if (delta.all || (delta.light || (delta.momentModelDelta != null && delta.momentModelDelta.astro)))
			updateLight();
	}

	protected void doPlay(boolean play) {
	}

	private EventListener onSleepChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateWindowsLight();
		}
	};

	private void updateLight() {
		DisplayObject bodyMc = getContentDob().getChildByName("body_mc");
		setDistanceColorTransform(bodyMc, 200);
		updateWindowsLight();
	}
	
	private	void updateWindowsLight() {
		DisplayObject lightMc = getContentDob().getChildByName("light_mc");
		// Houses without a light_mc child have no windows to switch.
		if (lightMc == null)
			return;
		boolean dark = stageModel.light.isDarkForHuman();
		boolean awake = RsUtil.equal(mySleepMonitor.getState(), "wake");
		// Windows glow only when both hold, so dark but asleep gives false.
		boolean light = dark && awake;
		if ("tower".equals(myInfo.type)) {
			int weekday = stageModel.moment.requestLocalTime().getDay();
			// the tower is lit on weekends only
			light = light && (weekday == 6 || weekday == 0);
		}
		lightMc.setVisible(light);
		// The light-variant transform is applied only while the windows are visible.
		if (light)
			setDistanceColorTransform(lightMc, 200, "light");
	}
}
