/*
 * Task that gets one location from a GeoLocationMonitor. If the monitor already holds a
 * LocationInfo, the task finishes at once with it. Otherwise it starts a timeout timer and
 * registers with the monitor, and then ends through onLocationDetectionFinish or the timeout.
 * doFinish undoes the timer and the registration.
 */
package yo.lib.model.location.geo;

import android.location.Location;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task {
	private GeoLocationMonitor myHost;
	private boolean myIsFastFinish;

	public GeoLocationRequestTask(GeoLocationMonitor monitor) {
		myHost = monitor;
	}

	/**
	 * Read in doStart, so it must be set before the task starts; the default is 10 seconds.
	 */
	public long timeoutMs = 10000;
	public LocationInfo locationInfo;
	private Timer myTimeoutTimer;
	/**
	 * A timeout finishes normally through done, not as an error, leaving locationInfo as it was.
	 */
	private EventListener myTimeoutTimerListener = new EventListener() {
		public void onEvent(Event e) {
			if (GeoLocationMonitor.TRACE) {
				D.p("GeoLocationMonitor.onTimeOut()");
			}
			done();
		}
	};

	@Override
	protected void doStart() {
		if (GeoLocationMonitor.TRACE) {
			D.p("LocationRequestTask.doStart()");
		}
		if (myHost.getLocationInfo() != null) {
			locationInfo = myHost.getLocationInfo();
			myIsFastFinish = true;
			done();
		} else {
			myTimeoutTimer = new Timer(timeoutMs, 1);
			myTimeoutTimer.onTick.add(myTimeoutTimerListener);
			myTimeoutTimer.start();
			myHost.onLocationRequestTaskStart(this);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// The fast path made no timer and never registered with the monitor, so there is nothing
		// to undo.
		if (myIsFastFinish) return;
		if (myTimeoutTimer != null) {
			myTimeoutTimer.onTick.remove(myTimeoutTimerListener);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		myHost.onLocationRequestTaskFinish(this);

	}

	public void onLocationCoordinatesReceived(Location location) {
		if (GeoLocationMonitor.TRACE) {
			D.p("LocationRequestTask.onLocationUpdate()");
			D.p("location: "
					+ (location == null ? "null" : location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy()));
		}
	}

	/**
	 * An error ends the task through errorFinish; otherwise the given info becomes the result,
	 * even if it is null.
	 */
	public void onLocationDetectionFinish(Location androidLoaction, LocationInfo locationInfo, Exception error) {
		if (error != null) {
			errorFinish(error);
		} else {
			this.locationInfo = locationInfo;
			done();
		}
	}
}
