/*
 * Hosts the TV app inside an Android fragment and splits its work between the main thread and the
 * app's GL thread. onCreateView builds the AppInTv, optionally seeded with a location id from a
 * view intent, subscribes to its launch signals and starts preloading. afterLaunchWaitScreenShown
 * then hides the splash and wires key input, and afterAppStart hands off to glAfterAppStart to
 * place the initial focus. Key presses are copied and queued to the GL thread, where they drive
 * the swipe pager, the moment model and back navigation. myIsDestroyRequested lets runnables still
 * queued after onDestroy return without touching the disposed app.
 */
package yo.tv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.pixi.Stage;
import rs.lib.time.Moment;
import rs.lib.ui.SwipeController;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.AppView;
import yo.app.view.screen.AppScreen;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsSound;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.YoActivityUtil;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class TvFragment extends Fragment {
	public static final int ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER = 2;
	public static final int ACTIVITY_REQUEST_OPTIONS = 1;
	public static final int PRC_ATOMIC_LOCATION_PERMISSION = 1;
	public static final int PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION = 2;
	/**
	 * Multiplier applied to the user's sound volume in updateSound; a stored volume of 0.5 plays
	 * at 0.1.
	 */
	private static final float TV_SOUND_FACTOR = 0.2F;
	private AppInTv myApp;
	private boolean myCanMoveFocusLeft;
	private View mySplashView;
	private PermissionCallback myLocationPermissionCallback;
	private PermissionCallback myStoragePermissionCallback;
	
	private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
		@Override
		public void onEvent(Event event) {
			afterLaunchWaitScreenShown();
		}
	};
	private EventListener onAfterAppStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			afterAppStart();
		}
	};
	private EventListener onRequestFocusLeft = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Opening navigation works on fragments, so the call is moved onto the main thread
			// from whichever thread raised the focus request.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable(){
				@Override
				public void run() {
					getRootFragment().openNavigation();
				}});
		}
	};
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The event is copied before queuing so the GL-thread runnable holds its own instance;
			// the timestamp records when the key arrived here, not when the GL thread handles it.
			final KeyEvent glEvent = new KeyEvent(event);
			final long timestamp = System.currentTimeMillis();
			myApp.glThreadController.queueEvent(new Runnable(){
				@Override
				public void run() {
					glOnKeyPress(glEvent, timestamp);
				}});
			
			// Consuming only d-pad left and back keeps the view system from moving focus or
			// closing the activity for those keys, while every other key still gets default
			// handling as well as the GL queue.
			return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
		}};
	private boolean myIsDestroyed = false;
	/**
	 * Set together with myIsDestroyed in onDestroy; GL-thread runnables check it first and return,
	 * since myApp is disposed and nulled by then.
	 */
	private boolean myIsDestroyRequested = false;
	/**
	 * Starts true, so the updateSound call in onCreateView mutes until the first onResume;
	 * onResume and onPause also use it to ignore repeated calls.
	 */
	private boolean myIsPaused = true;
	private boolean myIsStartedInMainThread = false;
	private boolean myIsStartedInGlThread = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceProfile.isTv = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Intent intent = getActivity().getIntent();
		String locationId = null;
        // A view intent carries its data string as JSON, and its "geoname_id" attribute becomes
        // the location the app opens on; a parse failure is logged and the app starts without one.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
        	String data = intent.getDataString();
            try {
            	JSONObject json = new JSONObject(data);
            	locationId = JsonUtil.getAttribute(json, "geoname_id");
            } catch (JSONException e) {
            	D.severe(e);
            }
        }
		 
		myApp = new AppInTv(this);
		myApp.inputLocationId = locationId;
		myApp.setRole(3);
		myApp.onCreate();
		
		
		AppGLSurfaceView glView = myApp.getView().glView;
		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);
		View v = inflater.inflate(R.layout.tv_fragment, container, false);
		mySplashView = v.findViewById(R.id.splash_view);
		updateSound();
		FrameLayout mainContent = (FrameLayout)v.findViewById(R.id.main_content);
		// Both listeners are attached before preload starts, so signals raised once preloading
		// finishes reach this fragment.
		myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.add(onAfterAppStart);
		
		myApp.preload(mainContent);

		return v;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flags are raised before the app is disposed so work still queued on either thread sees
		// them and exits.
		myIsDestroyed = true;
		myIsDestroyRequested = true;

		myApp.onAfterLaunchWaitScreenShown.remove(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.remove(onAfterAppStart);
		// Listeners are detached before dispose so no callback reaches this fragment after myApp
		// becomes null.
		myApp.getView().glView.setOnKeyListener(null);
		myApp.getView().getStage().getUiManager().getFocusManager().onFocusChange.remove(onRequestFocusLeft);
		
		myApp.dispose();
		myApp = null;

	}

	public void handleNewIntent(Intent intent) {
	    if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) openLocationFromGlobalSearch(intent);
	}
	
	/**
	 * Parses the same JSON shape as onCreateView; a missing or unparsable id ends the call. The
	 * switch runs on the GL thread, which skips it once destroy is requested or when the equality
	 * check against the current location's info matches.
	 */
	private void openLocationFromGlobalSearch(Intent intent) {
		String data = intent.getDataString();
		String locationId = null;
        try {
        	JSONObject json = new JSONObject(data);
        	locationId = JsonUtil.getAttribute(json, "geoname_id");
        } catch (JSONException e) {
        	D.severe(e);
        }
		
        if (locationId == null) return;
        
        final String finalLocationId = locationId;
        
        myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (myIsDestroyRequested || RsUtil.equal(myApp.getModel().getLocation().getInfo(), finalLocationId)) return;
				myApp.atomicSelectLocation(finalLocationId, false);
			}});
	}

	/**
	 * Runs once the launch wait screen is up: the splash is removed and key input is connected
	 * only from here, so keys pressed during preload are never queued. The focus-left listener is
	 * added from the GL thread.
	 */
	private void afterLaunchWaitScreenShown() {
		mySplashView.setVisibility(View.GONE);
		myApp.getView().glView.setOnKeyListener(onKeyListener);
		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				myApp.getView().getStage().getUiManager().getFocusManager().onRequestFocusLeft.add(onRequestFocusLeft);				
			}});

		updateFocus();
	}

	public void afterAppStart() {
		if (myIsDestroyRequested) return;
		myIsStartedInMainThread = true;
		// With the unlimited edition in a non-debug build, if the package named here is installed
		// too, a conflict alert opens and the GL start step is never queued, so no initial focus
		// is placed.
		if (HostModel.EDITION == HostModel.Edition.UNLIMITED && !D.debug && RsAndroidUtil.isPackageInstalled(getActivity(), "yo.app.free")) {
			YoActivityUtil.openUnlimitedVsFreeConflictAlert(getActivity());
			return;			
		}
			
		myApp.glThreadController.queueEvent(new Runnable(){
				@Override
				public void run() {
					glAfterAppStart();
				}});
		
	}
	
	private void glAfterAppStart() {
		if (myIsDestroyRequested) return;
		myIsStartedInGlThread = true;

		
		// For role 2 the start ends here, before the screen is cast to TvScreen and focus is
		// placed.
		if (myApp.getRole() == 2) return;
		
		TvScreen tvScreen = (TvScreen)myApp.getView().screen;
		
		Host host = Host.geti();
		// Without a home location the location button enters its search-prompt state and takes
		// focus, so activating it opens location search; otherwise focus starts on the forecast
		// panel view.
		if (host.getModel().getLocationManager().getHomeId() == null) {
			TvLocationButton locationButton = tvScreen.getLocationButton();
			locationButton.enterInitialLocationSearchState();
			locationButton.setFocused(true);
		}
		else {
			tvScreen.getForecastPanelController().requestView().setFocused(true);
		}
	}
	
	private void updateFocus() {
		if (myIsDestroyed) return;
		AppView view = myApp.getView();
		TvScreen screen = (TvScreen)view.screen;
		view.getStage().getUiManager().getFocusManager().getFocus();
		// myCanMoveFocusLeft is only ever set through the main-thread queue.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				myCanMoveFocusLeft = true;
			}});						
	}

	@Override
	public void onStart() {
		super.onStart();
		myApp.onStart();
		D.p("TvActivity.onStart()");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		myApp.onStop();
		D.p("TvActivity.onStop()");
	}

	@Override
	public void onResume() {
		super.onResume();
		D.p("TvActivity.onResume()");
		// The paused flag makes onResume act once per pause; after destroy has been requested it
		// does nothing.
		if (myIsDestroyRequested || !myIsPaused) return;
		
		myIsPaused = false;
		myApp.onResume();
		updateSound();
		if (myApp.isPreloading()) return;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		D.p("TvActivity.onPause()");
		if (myIsDestroyRequested) return;
		myIsPaused = true;
		myApp.onPause();
		updateSound();
		if (myApp.isPreloading()) return;
	}

	/**
	 * Runs on the GL thread. In mini view every key stops here and never reaches the stage: on key
	 * down, back goes to glHandleBackKey, d-pad left opens navigation on the main thread, and any
	 * other key swipes to page 0. Otherwise the stage gets the event first, and only an unconsumed
	 * key-down is handled below.
	 */
	private void glOnKeyPress(KeyEvent event, long timestamp) {
		int keyCode = event.getKeyCode();
		Stage stage = myApp.getView().getStage();
		if (stage == null) return;

		if (isMiniView()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) glHandleBackKey();
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							getRootFragment().openNavigation();
						}});
				}
				else myApp.getView().screen.getTopHud().getSwipeController().manualSwipeToPage(0);
			}
			return;
		}

		if (stage.onKeyEvent(event, timestamp)) return;
		if (event.getAction() != KeyEvent.ACTION_DOWN) return;
		
		// Select-type keys (center, A, enter, right thumb) swipe the top HUD pager to page 1.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_ENTER ||
				keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
			myApp.getView().screen.getTopHud().getSwipeController().manualSwipeToPage(1);
			return;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			glHandleBackKey();
		}

		
	}

	/**
	 * Back first returns a non-live moment to live time; only when already live, or in
	 * screen-shooting mode, is the press forwarded to the activity on the main thread, skipped if
	 * the fragment was destroyed meanwhile. From a past moment, two presses therefore leave.
	 */
	private void glHandleBackKey() {
		Moment moment = myApp.getModel().getMomentModel().moment;
		if (D.SCREEN_SHOOTING || moment.isLive()) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!myIsDestroyed) getActivity().onBackPressed();
				}});
		}
		else {
			myApp.getMomentController().goLive();
		}
	}

	/**
	 * Mini view means the pager rests on page 1 or moves with negative velocity, since && binds
	 * before ||: index 1 with vx 0 gives true, index 0 with vx -3 gives true, index 1 with vx 2
	 * gives false. A null screen throws, so callers must wait for preload to end.
	 */
	private boolean isMiniView() {
		AppScreen screen = myApp.getView().screen;
		if (screen == null) throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it.");
		SwipeController c = screen.getTopHud().getSwipeController();
		int i = c.getSelectedIndex();
		float vx = c.getVx();
		if (i == 1 && vx == 0 || vx < 0) return true;
		return false;
	}
	
	/**
	 * Passes the favorite landscape ids and the current one to the organizer and notifies the app
	 * via onBeforeNativeUiOpen; onActivityResult calls onAfterNativeUiClosed for this request
	 * code.
	 */
	public void openLandscapeOrganizer(String landscapeId) {
		Intent i = new Intent();
		i.putStringArrayListExtra("ids", Host.geti().getModel().getFavoriteLandscapes().getIds());
		i.putExtra("openEnabled", false);
		i.putExtra("selectedId", landscapeId);
		i.setClass(getActivity(), LandscapeOrganizerActivity.class);
		onBeforeNativeUiOpen();
		startActivityForResult(i, ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER); 
	}
	
	/**
	 * The chosen id is applied on the GL thread. A null result intent or id, or an id equal to the
	 * location's current landscape, changes nothing. A replaced landscape whose id starts with
	 * "picture." is deleted, then the location info is updated and applied, options invalidated
	 * and the new landscape selected.
	 */
	public void onLandscapeOrganizerFinish (int resultCode, Intent data) {
		if (data == null) return;
		final String id = data.getStringExtra("selectedId");
		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (id == null) return;
    			LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
    			String locationId = myApp.getModel().getLocation().getResolvedId();
    			LocationInfo locationInfo = locationInfoCollection.get(locationId);
    			String oldLandscapeId = locationInfo.getLandscape();
    			if (RsUtil.equal(oldLandscapeId, id)) return;
    			if (oldLandscapeId != null && oldLandscapeId.startsWith("picture.")) HostModel.deletePictureLandscape(oldLandscapeId);
    			locationInfo.setLandscape(id);
      			locationInfo.apply();
      			Options.geti().invalidate();
      			myApp.atomicSelectLandscape(id, false);
			}});
	}
	
	public void onBeforeNativeUiOpen() {
		myApp.beforeNativeUiOpen();
	}
	
	public void onAfterNativeUiClosed() {
		myApp.afterNativeUiClosed();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result arriving when the app has no GL controller is dropped with a log.
		if (myApp.glThreadController == null) {
			D.severe("this.glThreadController is null, skipped");		
			return;
		}
		switch (requestCode) {
			case ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER:
				onLandscapeOrganizerFinish(resultCode, data);
				onAfterNativeUiClosed();
				break;
		}
	}
	
	/**
	 * Scales the stored volume by TV_SOUND_FACTOR and forces silence while paused: volume 1.0
	 * gives 0.2 when resumed and 0 when paused. Called on create, resume and pause.
	 */
	public void updateSound() {
		float soundValue = OptionsSound.getVolume();
		soundValue *= TV_SOUND_FACTOR;
		if (myIsPaused) soundValue = 0;
		myApp.getSoundManager().setVolume(soundValue);
	}
	
	public boolean canMoveFocusLeft() {
		return true;
	}

	/**
	 * Looks the root fragment up by id in the activity each time; callers here reach it from
	 * main-thread runnables.
	 */
	public TvRootFragment getRootFragment()  {
		return (TvRootFragment)getActivity().getFragmentManager().findFragmentById(R.id.tv_root_fragment);
	}

	public App getApp() {
		return myApp;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestsCode, String[] permissions, int[] results) {
		// An empty result array means the request was interrupted; a pending location callback is
		// answered with false, other callbacks stay pending.
		if (results.length == 0) {
			if (requestsCode == PRC_ATOMIC_LOCATION_PERMISSION && myLocationPermissionCallback != null) onAtomicLocationPermission(false);
			return; // means that it was interrupted and canceled
		}
		switch (requestsCode) {
			case PRC_ATOMIC_LOCATION_PERMISSION:
				onAtomicLocationPermission(results[0] == PackageManager.PERMISSION_GRANTED);
				break;
			case PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION:
				onAtomicStoragePermission(results[0] == PackageManager.PERMISSION_GRANTED);
				break;
		}
	}
	
	/**
	 * The callback is cleared after answering so a new location request can start.
	 */
	private void onAtomicLocationPermission(boolean result) {
		myLocationPermissionCallback.onResult(result);
		myLocationPermissionCallback = null;
	}
	
	private void onAtomicStoragePermission(boolean result) {
		myStoragePermissionCallback.onResult(result);
		myStoragePermissionCallback = null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		if (Build.VERSION.SDK_INT < 23) {
			callback.onResult(true);
			return;
		}
		if (myLocationPermissionCallback != null) {
			D.severeStackTrace("atomicRequestLocationPermission() is already running, skipped");
			callback.onResult(false);
			return;
		}
		if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

		myLocationPermissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PRC_ATOMIC_LOCATION_PERMISSION);
    }

	@TargetApi(Build.VERSION_CODES.M)
	public void requestExternalStoragePermission(PermissionCallback callback) {
		if (Build.VERSION.SDK_INT < 23) {
			callback.onResult(true);
			return;
		}
		
		if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}

		myStoragePermissionCallback = callback;
		
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION);
	}
}
