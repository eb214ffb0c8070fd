/*
 * Shows a map with a radar tile overlay and a time-line bar for stepping through or playing radar
 * time periods. Startup runs through onCreate (loading scene), then onStart (Play services check
 * and async map request), then onMapReady, which creates the TileOverlayController and fills the
 * bar from its periods. The controller calls back through the listener methods to switch scenes
 * and move the seek bar. User seeks and play/stop actions go back to the controller. The shared
 * Handler drives a demo animation and beta-only memory and tile counters.
 */
package yo.lib.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeFormat;

import yo.lib.R;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.view.MapTouchInterceptView;
import yo.lib.radar.tile.view.RadarControlActionListener;
import yo.lib.radar.tile.view.RadarTimeControlBar;
import yo.lib.radar.tile.view.TimeLineSeekBar;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class RadarActivity extends FragmentActivity
        implements View.OnClickListener,
                GoogleMap.OnCameraChangeListener,
                OnMapReadyCallback,
                TileOverlayControllerListener,
                RadarControlActionListener,
                TimeLineSeekBar.TimeProgressChangeListener {

    /**
     * This is the start value of myCurrentScene, so the first changeScene call is never skipped as
     * a repeat.
     */
    public static final int SCENE_UNKNOWN = -1;
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarActivity";

    /**
     * When set, onCreate sends no analytics screen view.
     */
    public static boolean ourIsDemo;

    public static final String EXTRA_LATITUDE = "extra_lat";
    public static final String EXTRA_LONGITUDE = "extra_long";

    private static final int GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11;

    private static final int SCENE_MAIN         = 1;
    private static final int SCENE_LOADING      = 3;
    private static final int SCENE_DEMO         = 4;

    /**
     * The labels are evenly spaced along the time line, and the last one is replaced by the
     * localized LIVE text.
     */
    private final int TIME_LINE_LABEL_COUNT = 4;

    private ViewGroup mySceneRoot;
    private ViewGroup myAdditionalContent;

    private int myCurrentScene;

    private GoogleMap myMap;
    private SupportMapFragment myMapFragment;

    private TileOverlayController myTileOverlayController;
    private RadarTimeControlBar myControlBar;
    private MapTouchInterceptView myMapTouchInterceptView;

    /**
     * Bound to the main looper. Reschedules the demo tick and the debug counters.
     */
    private Handler myHandler = new Handler();

    /**
     * Set in onMapReady, so onStart requests the map only until it has been delivered once.
     */
    private boolean myMapLoaded;

    private TextView myMemInfo;
    private TextView myTileInfo;
    private TextView myProgress;

    /**
     * Demo cursor that runs from min to max in steps of myTestTimeStep, then wraps back to min.
     */
    private int myTestTimeMin = 0;
    private int myTestTimeValue = myTestTimeMin;
    private int myTestTimeMax = 9;
    private int myTestTimeStep = 1;

    /**
     * Cleared by the first user seek, which stops the demo loop at its next tick.
     */
    private boolean myTestAnimationRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        if(!ourIsDemo) {
            Tracker t = RsSystemContext.geti().analyticsTracker;
            t.setScreenName("Radar");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        myCurrentScene = SCENE_UNKNOWN;

        myMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mySceneRoot = (ViewGroup)findViewById(R.id.content);
        myAdditionalContent = (ViewGroup)findViewById(R.id.additional_content);
        myMapTouchInterceptView = (MapTouchInterceptView)findViewById(R.id.map_toch_intercept_view);

        Logger.sIsEnabled = D.debug;

        // In beta builds both counters reschedule themselves every second for as long as the
        // activity lives.
        if(D.beta) {
            findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
            myMemInfo = (TextView) findViewById(R.id.tv_meminfo);
            updateMemoryInfo();

            myTileInfo = (TextView) findViewById(R.id.tv_tile_info);
            updateTileInfo();
        }

        // The loading scene stays until the controller calls onLoadingFinished.
        changeScene(SCENE_LOADING);
    }

    @Override
    protected void onDestroy() {
        if (myTileOverlayController != null) {
            myTileOverlayController.destroy();
            myTileOverlayController = null;
        }
        // Detaches the controller's touch listener from the intercept view.
        myMapTouchInterceptView.setMapTouchInterceptionListener(null);
        if (myMap != null) {
            myMap.clear();
        }
        myMap = null;
        myMapLoaded = false;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Besides returning a status, the check shows the Play services error dialog when services
        // are unavailable.
        boolean playServiceAvailable = checkPlayServices();

        // getMapAsync calls back onMapReady with this activity as the callback.
        if(!myMapLoaded && playServiceAvailable) {
            myMapFragment.getMapAsync(this);
        }
   }

    @Override
    protected void onStop() {
        if(myTileOverlayController != null) {
            myTileOverlayController.stop();
            // Resets the control bar action state to 0, the same state set after a user seek and
            // when playback stops.
            myControlBar.setActionState(0);
        }
        super.onStop();
    }

    private void changeScene(int scene) {
        // A scene equal to the current one is skipped, so repeated onLoadingStarted calls don't
        // rebuild the layout.
        if(scene == myCurrentScene) return;

        myCurrentScene = scene;

        int sceneLayout = getLayoutForScene(scene);
        // The scene is built from the layout id. Unknown scene ids map to layout 0.
        Scene s = Scene.getSceneForLayout(mySceneRoot, sceneLayout, this);

        changeScene(scene, s);
    }

    /**
     * Enter and exit actions are attached before enter(), so the per-scene setup runs when the
     * transition library invokes them.
     */
    private void changeScene(final int sceneId, final Scene sceneToUse) {
        sceneToUse.setExitAction(new Runnable() {
            @Override
            public void run() {
                onSceneExited(sceneId);
            }
        });

        sceneToUse.setEnterAction(new Runnable() {
            @Override
            public void run() {
                onSceneEnter(sceneId);
            }
        });

        sceneToUse.enter();
    }

    private void onSceneExited(int sceneId){
        switch (sceneId) {
            default:
                return;
        }
    }

    private void onSceneEnter(int sceneId) {
        switch (sceneId) {
            case SCENE_MAIN:
                onMainSceneEnter();
                break;

            case SCENE_LOADING:
                onLoadingSceneEnter();
                break;
            case SCENE_DEMO:
                onDemoSceneEnter();
                break;

            default:
                break;
        }
    }

    private void onDemoSceneEnter() {
        RadarTimeControlBar bar = (RadarTimeControlBar) findViewById(R.id.control_bar);
        TimeLineSeekBar seekBar = bar.getSeekBar();

        myControlBar = bar;

        // The demo uses fixed axis labels. periodLabels has one entry per tick from 0 to
        // myTestTimeMax, "11:00" to "11:09".
        List<String> labels = Arrays.asList("11:00", "11:03", "11:06", RsLocale.get("LIVE"));
        ArrayList<String> periodLabels = new ArrayList<String>();

        for (int i = 0; i <= myTestTimeMax; i++) {

            periodLabels.add("11:0" + Integer.toString(i));
        }

        // The max equals myTestTimeMax, so progress values 0 to 9 map one-to-one onto
        // periodLabels.
        int count = myTestTimeMax;

        seekBar.setMax(count);
        seekBar.setLabels(labels , periodLabels);
        seekBar.setProgressChangeListener(this);

        bar.setControlActionListener(this);

        myTestAnimationRunning = true;
        showTimeAndRepeat();
    }

    private void showTimeAndRepeat() {
        if(!myTestAnimationRunning) return;

        // Each tick advances by myTestTimeStep and wraps past max, so 9 + 1 becomes 0.
        myTestTimeValue += myTestTimeStep;

        if (myTestTimeValue > myTestTimeMax) myTestTimeValue = myTestTimeMin;

        // Progress is set through the seek bar's own queue. The next tick is posted 2000 ms later,
        // so the loop repeats every two seconds until myTestAnimationRunning is false.
        myControlBar.getSeekBar().post(new Runnable() {
            @Override
            public void run() {
                myControlBar.getSeekBar().setProgress(myTestTimeValue);
            }
        });

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTimeAndRepeat();
            }
        }, 2000);
    }

    private void onLoadingSceneEnter() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);

        int progressColor = ContextCompat.getColor(this, R.color.radar_progress_color);
        Drawable indeterminate = pb.getIndeterminateDrawable();
        Drawable progress = pb.getProgressDrawable();
        // SRC_IN tints both drawables with the radar progress colour while keeping their shapes.
        indeterminate.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        progress.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
    }

    private void onMainSceneEnter(){
    }

    private int getLayoutForScene(int scene){
        int layout;
        switch (scene) {
            case SCENE_MAIN:
                layout = R.layout.scene_map_main;
                break;

            case SCENE_LOADING:
                layout = R.layout.scene_map_loading;
                break;

            case SCENE_DEMO:
                layout = R.layout.scene_demo;
                break;
            default:
                layout = 0;
        }

        return layout;
    }

    private void updateMemoryInfo() {
        // 1048576 bytes make one MB. maxMemory is the heap limit and totalMemory is the heap
        // currently allocated.
        long maximumMem          = Runtime.getRuntime().maxMemory()   / 1048576L;
        long consumedMemory      = Runtime.getRuntime().totalMemory() / 1048576L;
        String text = "Memmory stats."
                + "\nTotal: " + maximumMem +"MB"
                + "\nConsumed: " + consumedMemory + "MB"
                + "\nAcme support team.";

        myMemInfo.setText(text);

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMemoryInfo();
            }
        }, 1000);
    }

    private void updateTileInfo() {

        // Reports 0 until onMapReady has created the controller.
        String text = "Tiles stats."
                + "\ntotal count: " + (myTileOverlayController == null ? 0 : myTileOverlayController.getTileCount());

        myTileInfo.setText(text);

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTileInfo();
            }
        }, 1000);
    }

    private boolean checkPlayServices() {

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int statusCode = api.isGooglePlayServicesAvailable(this);
        // This flag is never changed, so the method returns true. For any status other than
        // SUCCESS it also shows the Play services error dialog, whose cancel callback does
        // nothing.
        boolean playServiceAvailable = true;

        switch (statusCode) {
            case ConnectionResult.SUCCESS:
                break;

            default:
                api.showErrorDialogFragment(
                    this,
                    statusCode,
                    GOOGLE_API_ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }
                );
        }

        return playServiceAvailable;
    }

    /*
        Google map implementation
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.v(LOG_TAG, "onMapReady");
        myMap = googleMap;
        myMap.getUiSettings().setZoomControlsEnabled(false);

        // If the extras are missing, the camera falls back to fixed default coordinates at zoom 6.
        if (getIntent() != null) {

            LatLng current = new LatLng(
                    getIntent().getDoubleExtra(EXTRA_LATITUDE, 40.705311),
                    getIntent().getDoubleExtra(EXTRA_LONGITUDE, -74.2581954));

            CameraPosition cp = new CameraPosition.Builder()
                    .target(current)
                    .zoom(6)
                    .build();
            myMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        }

        // Marked loaded here, so later onStart calls don't request the map again.
        myMapLoaded = true;

        // The controller reports to this activity. Map touches caught by the intercept view are
        // forwarded to it before the overlays are shown.
        myTileOverlayController = new TileOverlayController(this, myMap, this);
        myMapTouchInterceptView.setMapTouchInterceptionListener(myTileOverlayController.getMapTouchInterceptionListener());
        myTileOverlayController.showOverlays();
        updateRadarControlBar();
    }

    private void updateRadarControlBar(){
        RadarTimeControlBar bar = (RadarTimeControlBar) findViewById(R.id.control_bar);
        TimeLineSeekBar seekBar = bar.getSeekBar();

        myControlBar = bar;
        List<TimePeriod> list = myTileOverlayController.getTimePeriods();
        // With no periods the bar is left as it is and no slide-up animation runs.
        if(!list.isEmpty()) {
            List<String> labels = new ArrayList<>();
            // Labels are spread evenly over the period span. For periods from minute 0 to 9 with 4
            // labels, the step is 3 minutes, giving 0, 3, 6 and then LIVE. Integer division drops
            // any remainder.
            long timeInterval = (list.get(list.size() - 1).getTime() - list.get(0).getTime()) / (TIME_LINE_LABEL_COUNT - 1);
            long startTime = list.get(0).getTime();
            TimeFormat format = RsSystemContext.geti().getTimeFormat();

            for (int index = 0; index < TIME_LINE_LABEL_COUNT; index++) {
                String labelText = format.format(new Date(startTime + (index * timeInterval)),
                        false, true);

                if (index == (TIME_LINE_LABEL_COUNT - 1)) labelText = RsLocale.get("LIVE");
                labels.add(labelText);
            }

            // There is one seek position per period, and the newest period (last index) is
            // selected at start.
            seekBar.setMax(list.size() - 1);

            ArrayList<String> periodLabels = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)
                periodLabels.add(format.format(new Date(list.get(i).getTime()), false, true));

            seekBar.setLabels(labels, periodLabels);
            seekBar.setProgress(list.size() - 1);
            seekBar.setProgressChangeListener(this);
            bar.setControlActionListener(this);

            Animation controlBarAnim = AnimationUtils.loadAnimation(this, R.anim.radar_botton_up_animation);
            controlBarAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bar is made visible as soon as the slide-up animation begins, so it is
                    // seen moving in.
                    bar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bar.startAnimation(controlBarAnim);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Logging only. Nothing registers this listener in the code shown here.
        Logger.v(LOG_TAG, "onCameraChange: myZoom=%f, max=%f", cameraPosition.zoom, myMap.getMaxZoomLevel());
    }

    @Override
    public void onClick(View view) {
    }


    /*
        Tile Overlay Controller Listener implementation
     */

    @Override
    public void onPlayBackStopped() {
        Logger.v(LOG_TAG, "onPlayBackStopped");
        // Returns the play/stop control to action state 0.
        myControlBar.setActionState(0);
    }

    @Override
    public void onPlayBackStarted() {
        Logger.v(LOG_TAG, "onPlayBackStarted");
    }

    @Override
    public void onOnPlaybackPreparingStarted() {
    }

    @Override
    public void onOnPlaybackPreparingProgress(int progress) {
    }

    @Override
    public void onPlaybackTimeChange(TimePeriod timePeriod, int defaultIndex, int index) {
        // Keeps the seek bar in step with playback. myControlBar stays null until a bar has been
        // set up.
        if(myControlBar != null) myControlBar.getSeekBar().setProgress(index);
    }

    @Override
    public void onLoadingFinished() {
        Logger.v(LOG_TAG, "onLoadingFinished");
        // Calls for the scene already shown do nothing, because changeScene skips repeats.
        changeScene(SCENE_MAIN);
    }

    @Override
    public void onLoadingStarted() {
        Logger.v(LOG_TAG, "onLoadingStarted");
        changeScene(SCENE_LOADING);
    }

    /*
        Time progress change implementation
     */

    @Override
    public void onStartTackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStartTackingTouch");
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        // Only user drags are handled. Programmatic setProgress calls from playback or the demo
        // also arrive here and return early.
        if(!fromUser) return;

        // A user seek stops the demo loop and playback, shows the chosen period's overlay, and
        // places a time badge over the thumb.
        myTestAnimationRunning = false;

        myTileOverlayController.stop();
        // progress indexes getTimePeriods() directly, which relies on the seek bar max being the
        // list size minus one.
        TimePeriod m = myTileOverlayController.getTimePeriods().get(progress);
        myTileOverlayController.showOverlayForPeriod(m);
        myControlBar.setActionState(0);

        addAdditionalProgressBadge(progress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStopTrackingTouch");

        // The badge exists only while the user is dragging.
        myAdditionalContent.removeAllViews();
    }

    private void addAdditionalProgressBadge(int progress){
        // Removing old views first keeps at most one badge on screen.
        myAdditionalContent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView badge = (TextView) inflater.inflate(R.layout.view_seekbar_label, myAdditionalContent, false);
        badge.setBackgroundColor(ContextCompat.getColor(this, R.color.radar_grey_transparent));

        TimePeriod m = myTileOverlayController.getTimePeriods().get(progress);
        badge.setText(RsSystemContext.geti().getTimeFormat().format(new Date(m.getTime()), false, true));
        int padding = getResources().getDimensionPixelOffset(R.dimen.radar_additional_progress_badge_padding);
        badge.setPadding(padding, 0, padding, 0);

        // measure(0, 0) uses unspecified specs, which gives the natural text width needed to
        // centre the badge.
        badge.measure(0, 0);
        TimeLineSeekBar seekbar = myControlBar.getSeekBar();

        int badgeWidth = badge.getMeasuredWidth();
        int seekbarProgressX = seekbar.getSeekBar().getProgressPositionOnScreen(progress);
        // In RTL layouts the thumb x is mirrored against the container width. Half the badge width
        // is then applied in the layout direction, so the badge centres over the thumb.
        if(LayoutUtils.isRtl(myAdditionalContent))
            seekbarProgressX = myAdditionalContent.getWidth() - seekbarProgressX;
        ViewCompat.setTranslationX(badge, LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(myAdditionalContent), seekbarProgressX, -(badgeWidth / 2)));
        badge.setVisibility(View.VISIBLE);
        myAdditionalContent.addView(badge);
    }

    /*
        Navigation Actions implementation
     */

    @Override
    public void onControlAction(int action) {
        Logger.v(LOG_TAG, "onControlAction: action=%d", action);
        // Action 0 starts playback and 1 stops it. Other values are ignored.
        switch (action){
            case 0:
                myTileOverlayController.play();
                break;

            case 1:
                myTileOverlayController.stop();
                break;

            default:
                break;
        }
    }

}
