/*
 * Tracks the device position through the Google Play Services fused location API and turns
 * coordinates into server location info. updateWatching decides whether watching is needed;
 * watching registers a connectivity receiver and connects the client, and a connected client
 * starts geo tracking, which reads the last known location and requests periodic updates. A
 * location that moved more than 500 m from the location manager's stored geo info starts a server
 * load; success writes coordinates and id back to that info and notifies waiting request tasks,
 * while errors schedule retries with growing delays. State shared across callbacks includes
 * myAndroidLocation, the single running load task, the retry timer and the watching and tracking
 * flags.
 */
package yo.host.model;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Arrays;
import java.util.List;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;

/**
 * Geo location monitor based on Google Play Services location API.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoogleGeoLocationMonitor extends GeoLocationMonitor implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Receives client connection failures; when one is set, onConnectionError calls it instead of
     * only logging.
     */
    public static interface ConnectionErrorHandler {
         void onConnectionError(ConnectionResult connectionResult);
    }
    /**
     * Smallest displacement used for fused updates in background mode.
     */
    private static final float MIN_DISTANCE_METERS = 500;
    /**
     * Built in the constructor, connected in startWatching and after a suspension, disconnected in
     * stopWatching.
     */
    private GoogleApiClient myGoogleApiClient;

    /**
     * Sequence of retry intervals(sec) after which we try to load location info again after a load error.
     */
    private static List<Integer> RETRY_INTERVALS_SEC = Arrays.asList(1, 5, 10, 1 * 60, 5 * 60, 15 * 60, 30 * 60);
    private ConnectionErrorHandler myConnectionErrorHandler;
    /**
     * Reused between startGeoTracking and updateTracking; stopGeoTracking clears it so the next
     * start creates a fresh request.
     */
    private LocationRequest myLocationRequest;

    public GoogleGeoLocationMonitor(LocationManager locationManager, Context context) {
        super(locationManager, context);
        // Only builds the client with this object as both callback and failure listener; no
        // connection is made until startWatching.
        myGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * The listener is removed from the load task before cancelling it so that any finish signal
     * raised by the cancel is not handled here; super.dispose runs last, after local resources are
     * released.
     */
    public void dispose()
    {
        if(myIsWatching) {
            myIsWatching = false;
            stopWatching();
        }
        if(myLocationInfoTask != null) {
            myLocationInfoTask.onFinishSignal.remove(onLocationInfoLoadFinish);
            myLocationInfoTask.cancel();
            myLocationInfoTask = null;
        }
        if(myRetryTimer != null) {
            myRetryTimer.stop();
            myRetryTimer.onTick.remove(onRetryTick);
            myRetryTimer = null;
        }
        super.dispose();
    }

    /**
     * Called by the client once connect succeeds; this is the usual path that starts tracking
     * after startWatching.
     */
    public void onConnected(Bundle bundle) {
        if(TRACE)D.p("GoogleGeoLocationMonitor.onConnected()");
        startGeoTracking();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        D.severe("GoogleGeoLocationMonitor.onConnectionFailed(), errorCode=" + connectionResult.getErrorCode());
        onConnectionError(connectionResult);
    }

    /**
     * Tracking is stopped and a reconnect requested; when it succeeds onConnected starts tracking
     * again.
     */
    public void onConnectionSuspended(int reason) {
        D.severe("GoogleGeoLocationMonitor.onConnectionSuspended(), cause=" + reason);
        stopGeoTracking();
        myGoogleApiClient.connect();
    }

    private void onConnectionError(ConnectionResult connectionResult) {
        if(myConnectionErrorHandler!=null)
        {
            myConnectionErrorHandler.onConnectionError(connectionResult);
        }
        else {
            D.severe("Connection failed, result...\n" + connectionResult);
        }
    }

    /**
     * Watching is needed while the watch count is nonzero or any request task waits. If the state
     * is unchanged but tracking runs, updateTracking re-applies settings, e.g. when the first task
     * arrives during background watching the request switches to high accuracy with zero interval.
     */
    protected void updateWatching() {
        boolean b = myWatchingRequestCount!=0 || myLocationRequestTasks.size()!=0;
        if(TRACE)D.p("GoogleGeoLocationMonitor.updateWatching(), b=" + b);
        if(myIsWatching!=b) {
            myIsWatching = b;
            if (!b)
                stopWatching();
            else
                startWatching();
        }
        else
        {
            if(b && myIsGeoTracking)
            {
                updateTracking();
            }
        }
    }

    /**
     * If the client already reports connected, tracking starts here; otherwise onConnected starts
     * it once the connection completes.
     */
    private void startWatching() {
        // Registers BroadcastReceiver to track network connection changes.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myContext.registerReceiver(myBroadcastReceived, filter);
        myGoogleApiClient.connect();
        if(myGoogleApiClient.isConnected()) {
            startGeoTracking();
        }
    }

    /**
     * Tracking is stopped before disconnecting because stopGeoTracking only removes updates while
     * the client is connected. The receiver registered in startWatching is unregistered here, so
     * calls must stay paired through myIsWatching.
     */
    private void stopWatching() {
        if(TRACE)D.p("GeoLocationManager.stopWatching()");

        if(myIsGeoTracking) {
            stopGeoTracking();
        }

        myGoogleApiClient.disconnect();

        myContext.unregisterReceiver(myBroadcastReceived);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startGeoTracking() {
        // A repeated start is only logged, not prevented.
        if (myIsGeoTracking)
            D.severeStackTrace("GoogleGeoLocationMonitor.startTracking(), is already tracking");
        myIsGeoTracking = true;

        // On M and above, fine location is checked before the last known location is read.
        // On denial, waiting tasks are failed and no updates are requested, but
        // myIsGeoTracking stays true.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int permissionState = myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionState!= PackageManager.PERMISSION_GRANTED)
            {
                onPermissionDenied();
                return;
            }
        }

        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(myGoogleApiClient);

        // Replaced even when the fused API has no last location, in which case
        // igniteLocationInfoTask skips loading until the listener delivers a location.
        myAndroidLocation = lastLocation;

        if(TRACE) {
            D.p("GoogleGeoLocationMonitor.startUpdating(), location: " + (myAndroidLocation == null ? "null" : myAndroidLocation.getLatitude() + ", " + myAndroidLocation.getLongitude() + ", accuracy=" + myAndroidLocation.getAccuracy()));
        }

        // load location info: ID, name and so on
        if (lastLocation != null) {
            // load location info for last location
            if (isInfoLoadRequired(lastLocation)) {
                // igniteLocationInfoTask only starts a load when no task is held, so a running one
                // is cancelled and cleared first to force a load for the new position.
                if (myLocationInfoTask != null) {
                    myLocationInfoTask.cancel();
                    myLocationInfoTask = null;
                }

                igniteLocationInfoTask();
            }
        }

        if(myLocationRequest==null)
            myLocationRequest = LocationRequest.create();
        setupLocationRequest(myLocationRequest);
        LocationServices.FusedLocationApi.requestLocationUpdates(myGoogleApiClient, myLocationRequest, myLocationListener);
    }

    /**
     * Every waiting task is finished with no location and no info, only the error.
     */
    private void onPermissionDenied() {
        RuntimeException error = new RuntimeException("Permission denied");
        // notify requesting tasks that no location can be detected
        for(int i = 0;i<myLocationRequestTasks.size();i++){
            GeoLocationRequestTask task = myLocationRequestTasks.get(i);
            task.onLocationDetectionFinish(null, null, error);
        }
    }

    /**
     * Removing updates needs a connected client; when disconnected only the flag and the request
     * are reset.
     */
    private void stopGeoTracking() {
        if(!myIsGeoTracking)
            D.severeStackTrace("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
        myIsGeoTracking = false;

        if(myGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(myGoogleApiClient, myLocationListener);
        }
        myLocationRequest = null;
    }

    /**
     * Updates are removed and requested again so changed settings from setupLocationRequest take
     * effect. Without fine location permission on M and above it returns and leaves current
     * updates as they are.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void updateTracking(){
        if(!myIsGeoTracking)
        {
            D.severeStackTrace("GoogleGeoLocationMonitor.updateTracking(), tracking is not enabled, skipped");
            return;
        }
        if(myGoogleApiClient.isConnected()){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                int permissionState = myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if(permissionState!= PackageManager.PERMISSION_GRANTED)
                    return;
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(myGoogleApiClient, myLocationListener);
            if(myLocationRequest==null)
                myLocationRequest = LocationRequest.create();
            setupLocationRequest(myLocationRequest);
            LocationServices.FusedLocationApi.requestLocationUpdates(myGoogleApiClient, myLocationRequest, myLocationListener);
        }
    }

    /**
     * Background mode, with no waiting tasks and no mock locations, asks for balanced power with
     * 300000 ms between updates and 500 m displacement; otherwise interval and displacement are
     * zero with high accuracy. Example: one waiting task gives interval 0, displacement 0.
     */
    private void setupLocationRequest(LocationRequest request){
        if(request==null)
        {
            D.severeStackTrace("request is null");
            return;
        }
        long minTime = 5 * 60 * 1000;
        float minDistanceMeters = MIN_DISTANCE_METERS;

        // DEBUG_MOCK_LOCATIONS forces the frequent high accuracy mode even when no task is
        // waiting.
        boolean background = myLocationRequestTasks.size()==0 && !DEBUG_MOCK_LOCATIONS;
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if(!background){
            // tasks are waiting for a location, update as often and as accurately as possible
            minTime = 0;
            minDistanceMeters = 0;
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        request.setPriority(priority);
        if(TRACE) D.p("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        request.setInterval(minTime);
        request.setFastestInterval(minTime);
        request.setSmallestDisplacement(minDistanceMeters);
    }

    /**
     * Null locations are ignored. Each non-null location becomes myAndroidLocation, may restart
     * the info load, and is passed to every waiting request task.
     */
    private LocationListener myLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (TRACE) {
                D.p("GeoLocationManager.onLocationChanged()");
                D.p("location: " + (location == null ? "null" : location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy()));
            }

            if (location != null) {
                myAndroidLocation = location;
                if (isInfoLoadRequired(location)) {
                    // Info for the previous place is dropped until the new load succeeds.
                    myLocationInfo = null;
                    if (myLocationInfoTask != null) {
                        myLocationInfoTask.cancel();
                        myLocationInfoTask = null;
                    }

                    igniteLocationInfoTask();
                }

                for (int i = 0; i < myLocationRequestTasks.size(); i++) {
                    myLocationRequestTasks.get(i).onLocationCoordinatesReceived(location);
                }
            }
        }
    };

    /**
     * Only connectivity change broadcasts are acted on.
     */
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityAction(context);
            }
        }
    };

    /**
     * With no stored coordinates (NaN) a load is needed only if none is running; otherwise it
     * depends on distance from the stored point. Example: 600 m gives true, exactly 500 m gives
     * false. With DEBUG_LOCATION the debug coordinates replace the device ones.
     */
    private boolean isInfoLoadRequired(Location location) {
        boolean networkTaskNeeded = true;

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if(DEBUG_LOCATION)
        {
            latitude = debugLatitude;
            longitude = debugLongitude;
        }

        GeoLocationInfo lastGeoLoc = myLocationManager.getGeoLocationInfo();
        double lastLatitude = lastGeoLoc.getLatitude();
        double lastLongitude = lastGeoLoc.getLongitude();

        if (Double.isNaN(lastLatitude) || Double.isNaN(lastLongitude)) {
            // no previous geo location info, load needed unless a load is already running
            networkTaskNeeded = myLocationInfoTask == null;
        } else {
            double distance = RsUtil.getDistanceBetweenEarthCoordinatesInMeters(lastLatitude, lastLongitude, latitude, longitude);
            if(TRACE) D.p("GoogleGeoLocationMonitor.isInfoLoadRequired(), distance between location and last lastGeoLocation is " + distance + " meters");

            if (distance > 500) {
                networkTaskNeeded = true;
            } else {
                networkTaskNeeded = false;
            }
        }
        return networkTaskNeeded;
    }

    /**
     * The flag becomes true for any connected active network. Only changes of state act, and a
     * change to connected with a known location starts a load, which does nothing while a load
     * already runs.
     */
    private void onConnectivityAction(Context context) {
        ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        boolean wifiConnected = networkInfo != null && networkInfo.isConnected();
        if(myIsNetworkConnected!=wifiConnected){
            myIsNetworkConnected = wifiConnected;
            if(TRACE) D.p("networkConnected=" + wifiConnected);
            if(wifiConnected){
                if(myAndroidLocation!=null){
                    igniteLocationInfoTask();
                }
            }
        }
    }

    /**
     * Coordinates are narrowed to float in the request; success later stores these request values,
     * not the raw location.
     */
    private ServerLocationInfoLoadTask createLocationInfoTask(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if(DEBUG_LOCATION)
        {
            latitude = debugLatitude;
            longitude = debugLongitude;
        }

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float)latitude, (float)longitude);
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request );
        return task;
    }

    /**
     * The retry sequence restarts on success. Stored geo info changes and onLastGeoLocationChange
     * fires only when info came back; waiting tasks are notified either way with the current
     * location and the possibly null info.
     */
    private void onLocationInfoLoadSuccess(ServerLocationInfoLoadTask loadTask) {
        myRetryCount = 0;
        if(myRetryTimer!=null) {
            myRetryTimer.stop();
            myRetryTimer.onTick.remove(onRetryTick);
            myRetryTimer = null;
        }
        myLocationInfo = loadTask.getInfo();
        if (myLocationInfo != null) {
            if(TRACE)D.p("id=" + myLocationInfo.getId() + ", name=" + myLocationInfo.getName());
            GeoLocationInfo lastLoc = myLocationManager.getGeoLocationInfo();
            lastLoc.setCoordinates(loadTask.getRequest().getLatitude(), loadTask.getRequest().getLongitude());
            lastLoc.setLocationId(myLocationInfo.getId());
            lastLoc.apply();
            onLastGeoLocationChange.dispatch(null);
        }

        // notify requesting tasks that location detection is finished
        for(int i = 0;i<myLocationRequestTasks.size();i++){
            GeoLocationRequestTask task = myLocationRequestTasks.get(i);
            task.onLocationDetectionFinish(myAndroidLocation, myLocationInfo, loadTask.getError());
        }
    }

    /**
     * Index into RETRY_INTERVALS_SEC for the next retry delay; reset to zero on success.
     */
    private int myRetryCount = 0;

    /**
     * Delays follow the list and then stay at its last value. Example: first error waits 1 s and
     * count becomes 1, second waits 5 s, seventh waits 1800 s with count 7, every later error
     * again waits 1800 s.
     */
    private void onLocationInfoError(ServerLocationInfoLoadTask loadTask) {
        int retryIntervalMs = RETRY_INTERVALS_SEC.get(RETRY_INTERVALS_SEC.size() - 1) * 1000;
        if(myRetryCount<RETRY_INTERVALS_SEC.size()){
            retryIntervalMs = RETRY_INTERVALS_SEC.get(myRetryCount) * 1000;
            myRetryCount++;
        }
        D.p("onLocationInfoError(), retryIntervalMs=" + retryIntervalMs + ", myRetryCount=" + myRetryCount);
        // The delay given at construction is overwritten by setDelay before every start.
        if(myRetryTimer==null){
            // init retry timer
            myRetryTimer = new Timer(1000, 1);
            myRetryTimer.onTick.add(onRetryTick);
        }
        else{
            myRetryTimer.stop();
        }
        myRetryTimer.setDelay(retryIntervalMs);
        D.p("myRetryTimer.start(), ms=" + retryIntervalMs);
        myRetryTimer.start();
    }

    /**
     * A tick just starts a new load; igniteLocationInfoTask itself discards the timer.
     */
    private EventListener onRetryTick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            D.p("onRetryTick()");
            igniteLocationInfoTask();
        }
    };

    /**
     * At most one load runs at a time; null while idle.
     */
    private ServerLocationInfoLoadTask myLocationInfoTask = null;
    private Timer myRetryTimer;
    private boolean myIsWatching = false;

    /**
     * Any pending retry is discarded before loading. When a load already runs, the call does
     * nothing, so requests arriving during a load are dropped, not queued.
     */
    private void igniteLocationInfoTask() {
        if (myAndroidLocation == null) {
            D.severeStackTrace("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
            return;
        }

        if(myRetryTimer!=null){
            myRetryTimer.stop();
            myRetryTimer.onTick.remove(onRetryTick);
            myRetryTimer = null;
        }

            if (myLocationInfoTask == null) {
            myLocationInfoTask = createLocationInfoTask(myAndroidLocation);
            myLocationInfoTask.onFinishSignal.add(onLocationInfoLoadFinish);
            if (TRACE) {
                D.p( "Start LocationInfo load for lat=" + myAndroidLocation.getLatitude() + ", lon=" + myAndroidLocation.getLongitude());
            }
            myLocationInfoTask.start();
        }
    }

    private EventListener onLocationInfoLoadFinish = new EventListener() {
        public void onEvent(Event e) {
            // The field is cleared before dispatching so that the error or success path can start
            // a fresh load. Cancelled tasks are ignored entirely.
            ServerLocationInfoLoadTask loadTask = myLocationInfoTask;
            myLocationInfoTask = null;
            loadTask.onFinishSignal.remove(this);
            if(TRACE)D.p("onLocationInfoLoadFinish(), success=" + loadTask.isSuccess() + ", error=" + loadTask.getError());
            if (!loadTask.isCancelled()) {
                if (loadTask.getError() != null) {
                    onLocationInfoError(loadTask);
                } else {
                    onLocationInfoLoadSuccess(loadTask);
                }
            }
        }
    };
    /**
     * True between startGeoTracking and stopGeoTracking, including after a permission denial that
     * requested no updates.
     */
    private boolean myIsGeoTracking = false;
    /**
     * Last seen connectivity state; starts false, so the first broadcast reporting a connection
     * triggers a load when a location is known.
     */
    private boolean myIsNetworkConnected = false;

    /**
     * Passing null restores the default of logging connection failures.
     */
    public void setConnectionErrorHandler(ConnectionErrorHandler connectionErrorHandler) {
        myConnectionErrorHandler = connectionErrorHandler;
    }
}
