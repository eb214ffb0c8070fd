/*
 * Keeps sunMoonState in step with the host's moment and location. While enabled, a change in
 * either marks the state invalid and flags astro on the host's delta. apply() then recomputes the
 * state lazily, at most once per invalidation. dispose() only disables, which removes the
 * listeners.
 */
package yo.lib.model.location.moment;

import rs.lib.astro.EarthPosition;
import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.LocationInfo;

/**
 * Sun and moon positions and moon phase at the moment, for the location's place.
 */
public class MomentAstro {
	/**
	 * Night begins when the sun is this many degrees below the horizon (end of civil twilight).
	 */
	public static final double NIGHT_SUN_ELEVATION = -6;

	public SunMoonState sunMoonState = new SunMoonState();

	private MomentModel myHost;
	private SunMoonStateComputer myComputer = new SunMoonStateComputer();
	private boolean myIsEnabled = false;
	private boolean myIsValid = false;

	private EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		setEnabled(false);
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) {
			myHost.moment.onChange.add(onChange);
			myHost.location.onChange.add(onChange);
			// Enabling also invalidates, so changes missed while disabled are picked up by the
			// next apply().
			invalidate();
		} else {
			myHost.moment.onChange.remove(onChange);
			myHost.location.onChange.remove(onChange);
		}
	}

	private void invalidate() {
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}

	public void apply() {
		if (myIsValid) return;
		// The state is marked valid before the checks. With no position, the old state stays and
		// nothing is retried until the next change.
		myIsValid = true;
		LocationInfo info = myHost.location.getInfo();
		EarthPosition position = info == null ? null : info.getEarthPosition();
		if (position == null) return;
		// The moment's GMT is set before computing, so the state is for that moment.
		myComputer.setGmt(myHost.moment.requestGmt());
		myComputer.computeState(position, sunMoonState);
	}

	public boolean isNight() {
		apply();
		// Any needed recompute happens first. An elevation of -7 is night and -5 is not, and with
		// no sun position it is never night.
		return sunMoonState.sunPosition != null && sunMoonState.sunPosition.elevation < NIGHT_SUN_ELEVATION;
	}
}
