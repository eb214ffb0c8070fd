/*
 * Holds the widget's current location id and moment and reports each change on onSelectionChange.
 * After a selection, two timers pull it back toward defaults: a non-live moment returns to live
 * after one minute, and a location other than home returns to home, live, after two minutes. Each
 * new selection restarts or stops the timers as needed.
 */
package yo.host.controller;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetSelectionController {
	private static final long RESET_TO_LIVE_TIMEOUT_MS = 60 * 1000;
	public static final long RESET_TO_HOME_TIMEOUT_MS = 2 * RESET_TO_LIVE_TIMEOUT_MS;
	public Signal onSelectionChange = new Signal();
	private String myLocationId = null;
	/**
	 * Owned instance: setSelection assigns into it, and getMoment returns this same object.
	 */
	private Moment myMoment = new Moment();
	private Timer myResetToLiveTimer;
	private Timer myResetToHomeTimer;

	public WidgetSelectionController() {
		myLocationId  = Location.ID_HOME;
		
		myResetToLiveTimer = new Timer(RESET_TO_LIVE_TIMEOUT_MS, 1);
		myResetToLiveTimer.onTick.add(onResetToLiveTick);
		myResetToHomeTimer = new Timer(RESET_TO_HOME_TIMEOUT_MS, 1);
		myResetToHomeTimer.onTick.add(onResetToHomeTick);
	}
	
	/**
	 * Must be the last call, since the timer fields are null afterwards.
	 */
	public void dispose() {
		myResetToLiveTimer.onTick.remove(onResetToLiveTick);
		myResetToLiveTimer.stop();
		myResetToLiveTimer = null;
		myResetToHomeTimer.onTick.remove(onResetToHomeTick);
		myResetToHomeTimer.stop();
		myResetToHomeTimer = null;
	}

	/**
	 * Each call restarts the timers from zero, so repeated selections keep postponing the reset.
	 * For example, choosing a past moment at 0 s and again at 50 s moves the live reset to 110 s.
	 */
	public void setSelection(String locationId, Moment moment) {
		myLocationId = locationId;
		myMoment.assign(moment);
		dispatchChangeEvent();
		boolean needResetToLive = !moment.isLive();
		if (needResetToLive) {
			myResetToLiveTimer.reset();
			myResetToLiveTimer.start();
		} else if (myResetToLiveTimer.isRunning()) {
			myResetToLiveTimer.stop();
		}
		boolean needResetToHome = !RsUtil.equal(locationId, Location.ID_HOME);
		if (needResetToHome) {
			myResetToHomeTimer.reset();
			myResetToHomeTimer.start();
		} else if (myResetToHomeTimer.isRunning()) {
			myResetToHomeTimer.stop();
		}
	}

	private void dispatchChangeEvent() {
		WidgetMomentChangeEvent event = new WidgetMomentChangeEvent(myLocationId, myMoment);
		onSelectionChange.dispatch(event);
	}

	public String getLocationId() {
		return myLocationId;
	}

	public Moment getMoment() {
		return myMoment;
	}
	
	private EventListener onResetToLiveTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myMoment.goLive();
			dispatchChangeEvent();
		}
	};
	
	private EventListener onResetToHomeTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Switching to home also applies home's time zone to the moment before going live, so
			// the live time is expressed in that zone.
			if (!RsUtil.equal(myLocationId, Location.ID_HOME)) {
				myLocationId = Location.ID_HOME;
				String resolvedId = Host.geti().getModel().getLocationManager().resolveId(myLocationId);
				LocationInfoCollection locationInfos = LocationInfoCollection.geti();
				LocationInfo info = locationInfos.get(resolvedId);
				myMoment.setTimeZone(info.getTimeZone());
				myMoment.goLive();
				dispatchChangeEvent();
			}
		}
	};

}
