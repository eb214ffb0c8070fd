/*
 * Drives a time-animated radar layer on a Google Map by building one tile overlay per time frame,
 * each backed by a RadarTileProvider and a shared TileManager cache, with only the current frame
 * visible. Camera moves reach onCameraChange, which either reloads tiles for the new visible
 * region or, when the rounded zoom changes, tears down and rebuilds every overlay. TileManager
 * reports progress and loaded periods through the listener callbacks, which post their work to the
 * Handler before touching overlays or the controller listener. Playback is a one-second Handler
 * loop that steps to the next loaded frame until stop removes it. showOverlays must run after
 * construction before any frame can be shown.
 */
package yo.lib.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import yo.lib.R;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.ChessBoardDrawable;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * Controller for processing TileOverlays for Google Map.
 * - ads TileOverlays
 * - process tapping to TileOverlay to reload tile.
 * - processes map camera changes
 * - starts TileOverlays animation if required
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener, MapTouchInterceptionListenerImpl.MapTileClickListener,
        TileManager.TileManagerListener {

    /**
     * Number of equal steps the animation hour is split into; showOverlays creates one more
     * overlay than this so that both ends of the hour get a frame.
     */
    public static final int ANIMATION_FRAME_COUNT = 6;

    /**
     * Span of the animation, one hour in milliseconds (3,600,000), ending at the initial period.
     */
    public static final long ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(1);

    private static final String LOG_TAG = Constants.LOG_TAG + "::TileOverlayController";

    /**
     * Receives every change of current period through setCurrentPeriod, so a tap on a tile
     * resolves to the frame now on screen.
     */
    private final MapTouchInterceptionListenerImpl myMapTouchInterceptionListener;

    /**
     * Fixed at construction; it is the end point of every frame set that showOverlays builds and
     * the period that clearTileCache falls back to.
     */
    private final TimePeriod myInitialPeriod;

    /**
     * A single instance is reused so that stop can cancel a pending switch with removeCallbacks.
     */
    private final SwitchCurrentAnimationTimePeriodRunnable mySwitchAnimationPeriodRunnable;

    /** Current time period */
    private TimePeriod myCurrentPeriod;

    /** Map */
    private GoogleMap myMap;

    /**
     * May be null; most callers check it before use.
     */
    private TileOverlayControllerListener myListener;

    /** Map with TileOverlays. Key - period name. */
    private Map<String, TileOverlayWrapper> myOverlays;

    /** Map with RadarTileProviders. Key - period name. */
    private Map<String, RadarTileProvider> myRadarTileProviders;

    /** List of shown time periods */
    private List<TimePeriod> myTimePeriods;

    /** Weak reference to activity */
    private WeakReference<Activity> myActivity;

    /** Current map zoom */
    private int myZoom;

    /** Current playback state */
    private boolean myPlayback;

    /** Indicates that playing has been started */
    private boolean myPlaying;

    private TileManager myTileManager;

    private Handler myHandler;

    /**
     * The order matters: the activity must be set before the tile images are drawn, the map before
     * the zoom is read, and the touch listener created before setCurrentPeriod forwards the period
     * to it.
     */
    public TileOverlayController(Activity activity, GoogleMap map, TileOverlayControllerListener listener) {

        Constants.updateTileSize(activity.getApplicationContext());
        setListener(listener);
        setActivity(activity);
        setMap(map);

        myTimePeriods = new ArrayList<>();
        myOverlays = new ConcurrentHashMap<>();
        myRadarTileProviders = new ConcurrentHashMap<>();
        // Zoom is kept as a rounded integer so that onCameraChange can detect real level changes
        // and ignore fractional ones.
        myZoom = TileUtils.roundedZoom(myMap.getCameraPosition().zoom);

        myTileManager = new TileManager();
        // Placeholder and error tiles are handed over as encoded PNG bytes; if the activity is
        // already gone they are empty arrays.
        myTileManager.setLoadingTileImage(getLoadingTileImageData());
        myTileManager.setErrorTileImage(getErrorTileImageData());
        myTileManager.setListener(this);
        myTileManager.configureTileCache(myZoom);

        // Bound to the looper of the constructing thread, so every posted callback and the
        // playback loop run there.
        myHandler = new Handler();

        myMap.getUiSettings().setMapToolbarEnabled(false);

        myMapTouchInterceptionListener = new MapTouchInterceptionListenerImpl(map, myTileManager);
        myMapTouchInterceptionListener.setMapTileClickListener(this);

        // The current frame starts at the present time, which is also the last frame produced by
        // showOverlays.
        TimePeriod currentTimePeriod = new TimePeriod(System.currentTimeMillis());
        setCurrentPeriod(currentTimePeriod);
        myInitialPeriod = currentTimePeriod;

        mySwitchAnimationPeriodRunnable = new SwitchCurrentAnimationTimePeriodRunnable();
    }

    private void setCurrentPeriod(TimePeriod currentPeriod) {
        myCurrentPeriod = currentPeriod;
        myMapTouchInterceptionListener.setCurrentTimePeriod(currentPeriod);
    }

    public MapTouchInterceptionListener getMapTouchInterceptionListener() {
        return myMapTouchInterceptionListener;
    }

    private byte[] getErrorTileImageData() {
        return getDrawableAsBitmap(true);
    }

    private byte[] getLoadingTileImageData() {
        return getDrawableAsBitmap(false);
    }

    /**
     * Draws a checkerboard sized to one tile and returns it PNG-encoded; the error variant tints
     * it red and adds a centred refresh icon inset by TILE_BUTTON_OFFSET on every side.
     */
    private byte[] getDrawableAsBitmap(boolean error) {
        final Activity activity = myActivity.get();
        if (activity != null) {

            ChessBoardDrawable chessBoardDrawable = new ChessBoardDrawable(32);

            if (error) {
                chessBoardDrawable.setDarkColor(0x30ff0000);
                chessBoardDrawable.setLightColor(0x70ff0000);
            }

            Bitmap loadingScreenImage = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas loadingScreenImageCanvas = new Canvas(loadingScreenImage);
            chessBoardDrawable.setBounds(0, 0, loadingScreenImageCanvas.getWidth(), loadingScreenImageCanvas.getHeight());
            chessBoardDrawable.draw(loadingScreenImageCanvas);

            if (error) {
                Drawable intervalButtonDrawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
                DrawableCompat.setTint(intervalButtonDrawable, 0x70ffffff);
                if (intervalButtonDrawable != null) {
                    intervalButtonDrawable.setBounds(Constants.TILE_BUTTON_OFFSET, Constants.TILE_BUTTON_OFFSET, loadingScreenImageCanvas.getWidth() - Constants.TILE_BUTTON_OFFSET, loadingScreenImageCanvas.getHeight() - Constants.TILE_BUTTON_OFFSET);
                    intervalButtonDrawable.draw(loadingScreenImageCanvas);
                }
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on the output.
            loadingScreenImage.compress(Bitmap.CompressFormat.PNG, 70, stream);
            return stream.toByteArray();
        }
        // Reached when the activity has been collected, so callers can get an empty image.
        return new byte[0];
    }

    public void setListener(TileOverlayControllerListener listener) {
        myListener = listener;
    }

    public void setMap(GoogleMap map) {
        myMap = map;
    }

    public void setActivity(Activity activity) {
        myActivity = new WeakReference<>(activity);
    }

    /**
     * Generates and ads transparent overlay for specified time period
     */
    private void addOverlay(TimePeriod period, boolean visible) {
        Logger.v(LOG_TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", period.getFormatedTimeString(), visible, myZoom);

        TileOverlayOptions options = new TileOverlayOptions();

        // instantiate tile provider
        RadarTileProvider tileProvider = new RadarTileProvider(period, myTileManager);
        // The list is kept sorted by time so that list indices give frame order for playback and
        // for the listener's position reports.
        myTimePeriods.add(period);

        // sort time periods by time
        Collections.sort(myTimePeriods, new Comparator<TimePeriod>() {
            @Override
            public int compare(TimePeriod lhs, TimePeriod rhs) {
                long diff = lhs.getTime()- rhs.getTime();
                // Compares by sign instead of casting the long difference to int, which could
                // overflow and flip the order.
                return diff < 0 ? -1 : diff > 0 ? 1 : 0;
            }
        });

        // creates tile cache
        myTileManager.createCache(new TimePeriodRequestParams(period, myZoom));

        // create tile overlay
        options.tileProvider(tileProvider);
        options.visible(visible);
        // Providers and overlays are keyed by time string, so two periods with the same string
        // share one entry and the later put wins.
        myRadarTileProviders.put(period.getTimeString(), tileProvider);
        TileOverlay tileOverlay = myMap.addTileOverlay(options);
        myOverlays.put(period.getTimeString(), new TileOverlayWrapper(tileOverlay));
    }

    /**
     * Shows overlay for specified time period
     */
    public void showOverlayForPeriod(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", timePeriod, myCurrentPeriod);
        // Reselecting the current period does nothing, which avoids cancelling its own pending
        // requests.
        if (!timePeriod.equals(myCurrentPeriod)) {
            // Cancel ongoing tile requests. Otherwise TileManager will be very busy,
            // processing old tiles for previously selected time period.
            myTileManager.cancelTileRequests();
            // hides current period overlay
            hideOverlay(myCurrentPeriod);
            // set current time period
            setCurrentPeriod(timePeriod);
            // shows selected period
            showOverlay(timePeriod);
            // Runs after the switch so that the load targets the new current period and the
            // visible region.
            reloadAllTiles();
        }
    }

    /**
     * Adds overlays for all animation time periods and shows the current one
     */
    public void showOverlays() {
        Logger.v(LOG_TAG, "showOverlays");

        // With the defaults the step is 3,600,000 / 6 = 600,000 ms; for an initial time T the loop
        // adds frames at T-60, T-50, and so on down to T-0 minutes, seven in all.
        long timePeriodStep = ANIMATION_TIME_PERIOD / ANIMATION_FRAME_COUNT;
        long time = myInitialPeriod.getTime();
        long timeStart = time - ANIMATION_TIME_PERIOD;
        for (long i = 0; i < (ANIMATION_FRAME_COUNT + 1); i++) {
            long timeForPeriod = timeStart + timePeriodStep * i;
            TimePeriod period = new TimePeriod(timeForPeriod);
            addOverlay(period, false);
        }

        // Outside playback this loads only the current period; the other frames stay hidden and
        // unloaded until play.
        reloadAllTiles();

        showOverlay(myCurrentPeriod);

        // Registered last so that camera events cannot rebuild overlays before the first set
        // exists.
        myMap.setOnCameraChangeListener(this);
    }

    @Override
    public void onMapTileClick(FullTileParams tileParams) {
        reloadTile(tileParams);
    }

    /**
     * Restarts tile loading for tile specified by {@link yo.lib.radar.tile.FullTileParams} object.
     */
    private void reloadTile(FullTileParams tileParams) {
        Logger.v(LOG_TAG, "reloadTile: tileParams=%s", tileParams);
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }

        // When TileManager does not start a load, the cached overlay tiles are left as they are.
        boolean loadStared = myTileManager.load(tileParams);
        Logger.v(LOG_TAG, "reloadTile: loadStared=%b", loadStared);
        if (loadStared) {
            // in order to redraw overlay
            resetTileOverlay(tileParams.getTimePeriod());
        }
    }

    /**
     * Shows radar overlay for specified time period.
     */
    private void showOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "showOverlay: period=%s", timePeriod);
        TileOverlayWrapper tileOverlayWrapper = myOverlays.get(timePeriod.getTimeString());
        if (tileOverlayWrapper == null) {
            Logger.v(LOG_TAG, "showOverlay: overlay NOT found!!!");
        } else {
            if (!tileOverlayWrapper.isVisible()) {
                tileOverlayWrapper.setVisible(true);
            }
            // A reset is done only when the period has finished loading and a load completed while
            // it was hidden, as flagged in onLoadedTimePeriod.
            boolean isLoaded = myTileManager.isLoaded(timePeriod);
            boolean isResetRequired = tileOverlayWrapper.isNeedsReset();
            Logger.v(LOG_TAG, "showOverlay: loaded=%b, needsReset=%b", isLoaded, isResetRequired);
            if (isLoaded && isResetRequired) {
                resetTileOverlay(timePeriod);
            }
        }
    }

    /**
     * Hides radar overlay for specified time period.
     */
    private void hideOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "hideOverlay: period=%s", timePeriod);
        TileOverlayWrapper tileOverlayWrapper = myOverlays.get(timePeriod.getTimeString());
        if (tileOverlayWrapper == null) {
            Logger.v(LOG_TAG, "hideOverlay: overlay NOT found!!!");
        } else {
            tileOverlayWrapper.setVisible(false);
        }
    }

    /**
     * Map camera position change listener.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // A change below the rounding step counts as a pan and only reloads the visible region.
        int newZoom = TileUtils.roundedZoom(cameraPosition.zoom);
        boolean zoomChanged = newZoom != myZoom;
        Logger.v(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", myZoom, newZoom, cameraPosition.zoom, zoomChanged);
        // Tile caches are per zoom level, so a new level stops playback, drops every overlay, and
        // rebuilds the frames at that zoom.
        if (zoomChanged) {
            myZoom = newZoom;

            stop();

            if (myListener != null) {
                myListener.onPlayBackStopped();
                // Reports the index of the current period before the list is rebuilt, so the UI
                // shows the frame it ends up on.
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), myTimePeriods.indexOf(myCurrentPeriod));
            }

            myTileManager.configureTileCache(myZoom);
            myTileManager.cancelTileRequests();

            removeOverlays();

            showOverlays();

            // Called again after showOverlays so that the reset check runs for the current period.
            showOverlay(myCurrentPeriod);
        } else {
            reloadAllTiles();
        }
    }

    /**
     * Removes all TileOverlays from map.
     */
    private void removeOverlays() {
        Logger.v(LOG_TAG, "removeOverlays");
        // Uses the iterator's remove, which ConcurrentHashMap supports during iteration, so each
        // overlay leaves the map view and the collection in one pass.
        for (Iterator<Map.Entry<String, TileOverlayWrapper>> timeMapEntryWrapperIterator = myOverlays.entrySet().iterator(); timeMapEntryWrapperIterator.hasNext();) {
            Map.Entry<String, TileOverlayWrapper> timeMapEntry =  timeMapEntryWrapperIterator.next();
            TileOverlayWrapper tileOverlayWrapper = timeMapEntry.getValue();
            tileOverlayWrapper.removeItselfFromMap();
            timeMapEntryWrapperIterator.remove();
        }
        for (Map.Entry<String, RadarTileProvider> timeMapEntryWrapperIterator : myRadarTileProviders.entrySet()) {
            RadarTileProvider radarTileProvider = timeMapEntryWrapperIterator.getValue();
            // Providers are detached from their tile adapter before the map drops them, so late
            // tile requests from the old overlays reach no adapter.
            radarTileProvider.setTileAdapter(null);
        }
        myTimePeriods.clear();
        myRadarTileProviders.clear();
    }

    /**
     * Reloads tiles for ALL shown TileOverlays.
     */
    private void reloadAllTiles() {
        Logger.v(LOG_TAG, "reloadAllTiles");
        // Passes a copy so that the loop in reloadOverlayTiles is not affected if the list changes
        // while it runs.
        reloadOverlayTiles(new ArrayList<>(myTimePeriods));
    }

    /**
     * Reloads only tiles that are in visible region.
     */
    private void reloadOverlayTiles(List<TimePeriod> timePeriods) {
        Logger.v(LOG_TAG, "reloadOverlayTiles: myPlayback=%b, period count=%d", myPlayback, timePeriods.size());

        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }

        TimePeriod currentTimePeriod = myCurrentPeriod;
        // The current period is always requested first, so the shown frame gets priority over the
        // others.
        myTileManager.load(new TimePeriodRequestParams(currentTimePeriod, myZoom), getVisibleRegion());

        // Other frames are loaded only during playback; outside it they are fetched when they
        // become current.
        if (myPlayback) {
            for (int i = 0; i < timePeriods.size(); i++) {
                TimePeriod time = timePeriods.get(i);
                if (!currentTimePeriod.equals(time)) {
                    myTileManager.load(new TimePeriodRequestParams(time, myZoom), getVisibleRegion());
                }
            }
        }
    }

    /**
     * Clears tiles cache for all time periods.
     */
    private void clearTileCache() {
        Logger.v(LOG_TAG, "clearTileCache");
        myTileManager.clear();

        // The current overlay is hidden before the period falls back to the initial one, so it
        // does not stay shown with no owner.
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(myInitialPeriod);
        for (TimePeriod timePeriod : myTimePeriods) {
            resetTileOverlay(timePeriod);
        }
        // The overlays are dropped from the collection but not removed from the map here; removal
        // from the map happens through removeOverlays or myMap.clear.
        myOverlays.clear();
        myTimePeriods.clear();
    }

    /**
     * Schedules next time period switch.
     */
    private void scheduleTimePeriodSwitch() {
        myHandler.postDelayed(mySwitchAnimationPeriodRunnable, 1000);
    }

    /**
     * Searches forward from the current index, wrapping to 0, for the first loaded period. Example
     * with 7 frames and current index 2: if 3 and 4 are not loaded and 5 is, it returns 5; if no
     * other frame is loaded, the search comes back round to 2 and playback stays put.
     */
    private int getNextPeriodIndex() {
        int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);

        int indexToShow = currentIndex + 1;
        if (indexToShow > (myTimePeriods.size() - 1)) {
            indexToShow = 0;
        }

        TimePeriod timePeriodCandidate;
        while (true) {
            timePeriodCandidate = myTimePeriods.get(indexToShow);
            if (!myTileManager.isLoaded(timePeriodCandidate)) {
                if (indexToShow == currentIndex) {
                    indexToShow = currentIndex;
                    break;
                }
                if (indexToShow >= (myTimePeriods.size() - 1)) {
                    indexToShow = 0;
                } else {
                    indexToShow += 1;
                }
            } else {
                break;
            }
        }
        return indexToShow;
    }

    /**
     * Destroys controller and releases all resources.
     */
    public void destroy() {
        stop();

        myTileManager.cancelTileRequests();

        // clearTileCache empties myOverlays, so the following removeOverlays mainly detaches
        // providers and clears the lists, while myMap.clear removes the overlays that are still
        // drawn.
        clearTileCache();

        removeOverlays();

        myRadarTileProviders.clear();

        // Unregistered before clearing so that clearing the map cannot trigger a rebuild.
        myMap.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
        myMap.clear();
    }

    private VisibleRegion getVisibleRegion() {
        return myMap.getProjection().getVisibleRegion();
    }

    /**
     * Starts radar animation.
     */
    public void play() {
        Logger.v(LOG_TAG, "play");

        // A second play while playback is on is ignored, so the loop is never scheduled twice.
        if (!myPlayback) {
            myPlayback = true;
            if (myListener != null) {
                myListener.onOnPlaybackPreparingStarted();
            }
            // With myPlayback now true this requests all frames, not just the current one.
            reloadAllTiles();

            startPlayBack(myCurrentPeriod);
        }
    }

    /**
     * Stops radar animation.
     */
    public void stop() {
        Logger.v(LOG_TAG, "stop");
        // Clearing both flags lets a later play or load callback start a fresh loop;
        // removeCallbacks drops the switch that is already queued.
        myPlayback = false;
        myPlaying = false;
        myHandler.removeCallbacks(mySwitchAnimationPeriodRunnable);
    }

    @Override
    public void onLoadingProgress(final int percent) {
        // Progress is forwarded only during playback, where it reports the preparation of all
        // frames.
        if (myPlayback && myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onOnPlaybackPreparingProgress(percent);
                }
            });
        }
    }

    @Override
    public void onLoadingFinished() {
        Logger.v(LOG_TAG, "onLoadingFinished: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
        }
    }

    /**
     * Handles tile loading callback for particular time period.
     */
    @Override
    public void onLoadedTimePeriod(TimePeriodRequestParams timePeriodRequestParams) {
        final TimePeriod timePeriod = timePeriodRequestParams.getTimePeriod();
        Logger.v(LOG_TAG, "onLoadedForTimePeriod: params=%s", timePeriodRequestParams);
        // Every branch runs on the Handler thread, so the overlay state is only read and changed
        // there, the same thread the playback loop uses.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.v(LOG_TAG, "onLoadedForTimePeriod: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
                if (!myPlayback) {
                    if (myCurrentPeriod == null) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: current period NOT set!!!");
                    } else if (!myCurrentPeriod.equals(timePeriod)) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: NOT current period.");
                        TileOverlayWrapper tileOverlayWrapper = myOverlays.get(timePeriod.getTimeString());
                        // A hidden frame that finished loading is only flagged; showOverlay resets
                        // it when it becomes current, which avoids redrawing frames that are not
                        // on screen.
                        if (tileOverlayWrapper != null) {
                            tileOverlayWrapper.setNeedsReset(true);
                        }
                    } else {
                        showOverlay(timePeriod);
                        resetTileOverlay(timePeriod);
                    }
                } else {
                    resetTileOverlay(timePeriod);
                    // The first period to finish loading during playback starts the loop if play
                    // has not started it already; myPlaying keeps later callbacks from starting a
                    // second loop.
                    if (!myPlaying) {
                        startPlayBack(timePeriod);
                    }
                }
            }
        });
    }

    /**
     * Restarts draw process for particular time period.
     */
    private void resetTileOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "resetTileOverlay: period=%s", timePeriod);
        TileOverlayWrapper tileOverlayWrapper = myOverlays.get(timePeriod.getTimeString());
        if (tileOverlayWrapper == null) {
            Logger.v(LOG_TAG, "resetTileOverlay: overlay NOT found!");
        } else {
            // This clears the Google Maps tile cache of the overlay, not the TileManager cache, so
            // the map re-requests tiles from the provider.
            tileOverlayWrapper.clearTileCache();
            tileOverlayWrapper.setNeedsReset(false);
        }
    }

    /**
     * Starting schedules the first switch one second ahead and reports the given period's
     * position, which may differ from the current period when called from a load callback.
     */
    private void startPlayBack(final TimePeriod timePeriod) {
        scheduleTimePeriodSwitch();
        myPlaying = true;
        myListener.onPlayBackStarted();
        int index = myTimePeriods.indexOf(timePeriod);
        myListener.onPlaybackTimeChange(timePeriod, myTimePeriods.size(), index);
    }

    /**
     * Returns the controller's own list, sorted by time, which removeOverlays and clearTileCache
     * empty in place.
     */
    public List<TimePeriod> getTimePeriods() {
        return myTimePeriods;
    }

    public int getTileCount() {
        return myTileManager.getTileCount();
    }

    private class SwitchCurrentAnimationTimePeriodRunnable implements Runnable {

        @Override
        public void run() {
            // A run that was already queued when stop was called ends here without rescheduling,
            // which ends the loop.
            if (!myPlayback) {
                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: myPlaying: playback stopped");
            } else {
                int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
                int indexToShow = getNextPeriodIndex();
                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);
                // The old frame is hidden before the next is shown, so at most one frame overlay
                // is visible at a time.
                hideOverlay(myCurrentPeriod);
                setCurrentPeriod(myTimePeriods.get(indexToShow));
                showOverlay(myCurrentPeriod);

                if (myListener != null) {
                    myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), indexToShow);
                }

                // Each run queues the next one, giving a one-second frame interval until playback
                // stops.
                scheduleTimePeriodSwitch();
            }
        }
    }
}
