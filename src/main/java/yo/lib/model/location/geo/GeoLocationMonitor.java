/*
 * Abstract base for a geo location source, shared by LocationManager and request tasks. Two kinds
 * of demand, pending request tasks and a count of watching requests, are tracked here, and the
 * subclass's updateWatching is called after every change to either. The last Android Location and
 * LocationInfo are held for tasks to read, and onLastGeoLocationChange is the signal
 * LocationManager subscribes to.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Signal;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

abstract public class GeoLocationMonitor {

	public static boolean TRACE = false;
	public static boolean DEBUG_MOCK_LOCATIONS = false;
	public static boolean DEBUG_LOCATION = false;
	public static double debugLatitude = 0;
	public static double debugLongitude = 0;

	public Signal onLastGeoLocationChange = new Signal();
	protected LocationManager myLocationManager;
	protected Context myContext;
	protected Location myAndroidLocation;
	protected LocationInfo myLocationInfo = null;
	protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<GeoLocationRequestTask>();
	/**
	 * Raised by requestWatching and lowered by releaseWatching; it never goes below 0, since an
	 * unmatched release is logged and ignored.
	 */
	protected int myWatchingRequestCount = 0;

	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		myLocationManager = locationManager;
		myContext = context;
	}

	public void dispose() {
	}

	/**
	 * A task registers only while waiting for a location, so the subclass can keep watching as
	 * long as any task is pending.
	 */
	public void onLocationRequestTaskStart(GeoLocationRequestTask locationRequestTask) {
		myLocationRequestTasks.add(locationRequestTask);
		updateWatching();
	}

	public void onLocationRequestTaskFinish(GeoLocationRequestTask locationRequestTask) {
		myLocationRequestTasks.remove(locationRequestTask);
		updateWatching();
	}

	protected abstract void updateWatching();

	public void requestWatching() {
		myWatchingRequestCount++;
		updateWatching();
	}

	public void releaseWatching() {
		if (myWatchingRequestCount == 0) {
			D.severeStackTrace("myMonitoringRequestCount is 0");
		} else {
			myWatchingRequestCount--;
			updateWatching();
		}
	}

	public Location getAndroidLocation() {
		return myAndroidLocation;
	}

	public LocationInfo getLocationInfo() {
		return myLocationInfo;
	}

}
