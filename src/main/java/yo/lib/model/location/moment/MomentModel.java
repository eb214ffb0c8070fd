/*
 * Keeps one moment for a location together with the weather, astronomy and day state derived from
 * it, and batches their changes. Location events and component invalidations write flags into a
 * single MomentModelDelta through requestDelta, which also invalidates a deferred validate action.
 * When that action runs, the weather controller, astro and day recompute, and the gathered delta
 * is dispatched on onChange as a "change" DeltaEvent.
 */
package yo.lib.model.location.moment;

import rs.lib.D;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

public class MomentModel extends EventDispatcher {
	public Moment moment;
	public Weather weather;
	public MomentAstro astro;
	public MomentDay day;

	public Location location;
	public Signal onChange;
	public MomentWeatherController weatherController;
	private static long ourCounter = 0;
	private long myUin;
	private DeltaEvent myCurrentEvent;
	/**
	 * Changes gathered since the last validation; null means nothing is pending.
	 */
	private MomentModelDelta myDelta = null;
	private boolean myIsEnabled = false;
	private String myName;
	private DeferredAction myValidateAction;

	public MomentModel(Location location, String name) {
		ourCounter++;
		myUin = ourCounter;
		// Must exist before setEnabled(true) below, because enabling calls requestDelta, which
		// invalidates this action; the validate field is already set, since field initializers run
		// before the constructor body.
		myValidateAction = new DeferredAction(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
		myName = name;

		this.location = location;

		setEnabled(true);

		onChange = new Signal();
	}
	
	public void dispose() {
		onChange.removeAll();
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		if (moment != null) {
			weatherController.dispose();
			weatherController = null;
			moment = null;
			weather.dispose();
			weather = null;
			astro.dispose();
			astro = null;
			day.dispose();
			day = null;
		}
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		
		// Components are built on the first call only; the moment must exist before
		// MomentWeatherController is enabled, because it subscribes to moment.onChange.
		if (moment == null) {
			moment = new Moment(null);
			weather = new Weather();
			weatherController = new MomentWeatherController(this, weather);
			astro = new MomentAstro(this);
			day = new MomentDay(this);
		}

		if (isEnabled && location.getInfo() != null) {
			moment.setTimeZone(location.getInfo().getTimeZone());
			moment.apply();
		}

		weatherController.setEnabled(isEnabled);
		astro.setEnabled(isEnabled);
		day.setEnabled(isEnabled);

		if (!isEnabled) {
			location.onChange.remove(onLocationChange);
		}
		else {
			location.onChange.add(onLocationChange);

			// invalidate everything on enable
			requestDelta().all = true;
		}
	}

	/**
	 * Make the moment identical to another and apply the change 
	 * 
	 * @param moment the moment to copy
	 */
	public void gotoMoment(Moment moment) {
		this.moment.assign(moment);
		this.moment.apply();
	}
	
	public void apply() {
		myValidateAction.apply();
	}
	
	public boolean isNight() {
		return astro.isNight();
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		b.append("Moment...\n").append(moment.toString());
		b.append("\n");

		b.append("Weather...\n").append(weather.toString()).append("\n");

		return b.toString();
	}


	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// An info change re-derives the time zone and passes the location delta on; a null
			// info at this point throws.
			LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
			if (delta.all || delta.info) {
				LocationInfo info = location.getInfo();
				if (info == null) throw new RuntimeException("info is null, id=" + location.getLocationId() + ", resolvedId=" + location.getResolvedId());
				moment.setTimeZone(info.getTimeZone());
				moment.apply();
				requestDelta().location = delta;
			}
			if (delta.weather != null) {
				requestDelta().all = true;
			}
		}
	};

	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			weatherController.apply();
			astro.apply();
			day.apply();

			// sending delta to clients
			if (myDelta == null) {
				D.severe("MomentModel.validate(), myDelta is null, uin=" + myUin);
			} else {
				myCurrentEvent = new DeltaEvent("change", myDelta);

				// Cleared before dispatch, so listeners that request a delta during onChange start
				// a new batch instead of changing the one being sent.
				myDelta = null;

				onChange.dispatch(myCurrentEvent);
			}
		}
	};

	public void invalidateAll() {
		requestDelta().all = true;
	}

	/**
	 * Creates the pending delta if needed and invalidates the validate action on every call, so
	 * callers only set flags and the merged result is sent once.
	 */
	public MomentModelDelta requestDelta() {
		if (myDelta == null) myDelta = new MomentModelDelta();
		
		myValidateAction.invalidate();
		return myDelta;
	}

	public String getName() {
		return myName;
	}

}
