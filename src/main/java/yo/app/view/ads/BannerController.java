/*
 * Creates, loads, shows and destroys an ad banner view inside the app's banner container. start()
 * registers a screen on/off receiver plus configuration, app start/stop and location-change
 * listeners, then calls update(). glAfterPreload() adds a wait-screen visibility listener whose
 * changes are posted to the main thread through glUpdate(). update() runs only on the main thread
 * and reconciles all the state flags (license, screen, app stopped, orientation, load finished,
 * wait screen) with the banner view. dispose() undoes what start() and glAfterPreload() registered
 * and sets myIsDisposing so that callbacks still queued do nothing.
 */
package yo.app.view.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.astro.EarthPosition;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.view.AppView;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Manages google ads banner appearance. 
 *  
 *  * actual banner load is delayed till start()
 *  * if locationId is not set banner is hidden
 *
 */
public class BannerController {
	private static boolean TRACE = false;
	/**
	 * View id given to the AdView inside the container.
	 */
	private static final int BANNER_ID = 1;
	private AdView myBanner;
	private boolean myIsStarted;
	private boolean myIsGlStarted;
	private App myApp;
	private ViewGroup myBannerContainer;
	private EventListener onStop = new EventListener() {
		@Override
		public void onEvent (Event event) {
			update();
		}
	};
	private EventListener onStart = new EventListener() {
		@Override
		public void onEvent (Event event) {
			update();
		}
	};
	private EventListener onConfigurationChanged = new EventListener() {
		@Override
		public void onEvent (Event event) {
			update();
		}
	};
	
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Forces the banner to be rebuilt so the new ad request carries the newly selected
			// location's coordinates.
			myReloadBanner = true;
			update();
		}
	};
	
	/**
	 * A screen-off broadcast makes update() destroy the banner, and screen-on lets it be
	 * recreated.
	 */
	private BroadcastReceiver myScreenOnBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				myIsScreenOn = true;
				update();
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				myIsScreenOn = false;
				update();
			}
		}
	};
	private EventListener onWaitScreenVisibleChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// The visibility is cached here, and the update is posted to the main thread because
			// update() rejects any other thread.
			myIsWaitScreenVisible = myApp.getView().waitScreen.isVisible();
			glUpdate();
		}
	};
	
	private View.OnClickListener onNoAdsClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			myApp.openYoWindowUnlimitedStorePage();
		}
	};

	private TextView myRemoveTextView;
	
	private int myHeight;
	private boolean myIsBannerContainerVisible;
	/**
	 * Assumed on until a screen-off broadcast says otherwise.
	 */
	private boolean myIsScreenOn = true;
	private boolean myIsWaitScreenVisible = false;
	private MyAdListener myAdListener;
	private boolean myIsDisposing = false;
	/**
	 * Remembered so that update() can detect a rotation and rebuild the banner for the new width.
	 */
	private int myOrientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean myIsBannerShown = false;
	/**
	 * Set when loading either succeeds or fails, and cleared whenever a new banner is created. The
	 * banner is made visible only after this is set.
	 */
	private boolean myIsBannerLoadFinished = false;
	private boolean myReloadBanner = false;
	
	public BannerController(App app) {
		myApp = app;
		myAdListener = new MyAdListener();
		myBannerContainer = myApp.getBannerContainer();
	}
	
	
	public void start () {
		myIsStarted = true;

		// Captured before the first update() so that starting in landscape is not treated as a
		// rotation.
		myOrientation = myApp.getContext().getResources().getConfiguration().orientation;
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		RsSystemContext.geti().getContext().registerReceiver(myScreenOnBroadcastReceived, filter);

		myApp.getAppActivity().onConfigurationChanged.add(onConfigurationChanged);
		myApp.onStartSignal.add(onStart);
		myApp.onStopSignal.add(onStop);

		myRemoveTextView = myApp.getBannerRemoveTextView();
		myRemoveTextView.setText(RsLocale.get("Remove ads") + "\n" + RsLocale.get("Get Full Version"));
		myRemoveTextView.setOnClickListener(onNoAdsClick);
		
		Host.geti().getModel().getLocationManager().onChange.add(onLocationManagerChange);

		update();
	}
	
	public void glAfterPreload () {
		myIsGlStarted = true;
		
		AppView appView = myApp.getView();
		appView.waitScreen.onVisibleChange.add(onWaitScreenVisibleChange);
		myIsWaitScreenVisible = appView.waitScreen.isVisible();
		glUpdate();
	}
	
	public void dispose () {
		// Set first so that runnables and ad listener callbacks already queued bail out.
		myIsDisposing = true;
		if (myIsStarted) {
			if (myBanner != null) destroyBanner();
			
			Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
			RsSystemContext.geti().getContext().unregisterReceiver(myScreenOnBroadcastReceived);
			myApp.getAppActivity().onConfigurationChanged.remove(onConfigurationChanged);
			myApp.onStartSignal.remove(onStart);
			myApp.onStopSignal.remove(onStop);
			myRemoveTextView.setOnClickListener(null);
		}
		
		if (myIsGlStarted) {
			myApp.getView().waitScreen.onVisibleChange.remove(onWaitScreenVisibleChange);
		}
	}
	
	public void update () {
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("bad thread, thread=" + Thread.currentThread());
		
		int o = myApp.getContext().getResources().getConfiguration().orientation;
		boolean isOrientationChanged = myOrientation != o;
		if (isOrientationChanged) myOrientation = o;
		
		// Recomputed on every update, since the smart banner height depends on the current screen
		// configuration. It is kept for getHeight().
		myHeight = AdSize.SMART_BANNER.getHeightInPixels(myApp.getContext());
		myBannerContainer.getLayoutParams().height = myHeight;
		if (TRACE) {
		}
		updateBannerContainerVisibility();
		
		// A banner is wanted only while the container is visible, the screen is on and the app is
		// not stopped.
		boolean isBannerCreateRequired = myIsBannerContainerVisible && myIsScreenOn && !myApp.isStopped();
		if (TRACE) D.p("update(), wantBanner=" + isBannerCreateRequired);
		
		// An existing banner is destroyed on rotation, on a reload request or when it is no longer
		// wanted. If it is still wanted, a fresh one is created below in the same call.
		if (myBanner != null && (isOrientationChanged || myReloadBanner || !isBannerCreateRequired)) {
			destroyBanner();
		}
		// Cleared even when no banner existed, since the next creation builds a fresh request
		// anyway.
		myReloadBanner = false;
		
		if (isBannerCreateRequired && myBanner == null) {
			myBanner = new AdView(myApp.getContext());
			myBanner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			myBanner.setAdSize(AdSize.SMART_BANNER);
			myBanner.setId(BANNER_ID);
			myBanner.setAdListener(myAdListener);
			// Kept hidden until the listener reports that loading has finished.
			myBanner.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			myBannerContainer.addView(myBanner, params);

			myIsBannerLoadFinished = false;
			AdRequest adRequest = buildAdRequest();
			if (TRACE) D.p("before myBanner.loadAd()...");
			myBanner.loadAd(adRequest);
			// The remove-ads text is 12 dip on phones in landscape and 18 dip otherwise.
			myRemoveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, myOrientation != Configuration.ORIENTATION_PORTRAIT && !DeviceProfile.isTablet ? 12 : 18);
		}
		
		// Showing requires a finished load (successful or failed) and a hidden wait screen. Only
		// changes of this value touch the view's visibility.
		boolean isBannerShown = isBannerCreateRequired && myIsBannerLoadFinished && !myIsWaitScreenVisible;
		if (isBannerShown != myIsBannerShown) {
			myIsBannerShown = isBannerShown;
			if (myIsBannerShown) {
				if (TRACE) D.p("Before myBanner.show()");
				myBanner.setVisibility(View.VISIBLE);
			}
			else if (myBanner != null) {
				myBanner.setVisibility(View.GONE);
				if (TRACE) D.p("After myBanner.hide()");
			}
		}

		// Once GL is running, a screen redraw is queued on the GL thread so the changed layout is
		// rendered. It is skipped if disposal has begun by then.
		if (myIsGlStarted) {
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!myIsDisposing) myApp.getView().screen.invalidate();
				}
			});
		}
	}
	

	private void glUpdate () {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!myIsDisposing) update();
			}
		});
	}
	
	/**
	 * Adds the selected location's coordinates, with an accuracy of 1000 metres, when the location
	 * and its position are known. Otherwise the request has no location.
	 */
	private AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String id = locationManager.resolveId(locationManager.getSelectedId());
		LocationInfo item = LocationInfoCollection.geti().get(id);
		if (item != null) {
			EarthPosition position = item.getEarthPosition();
			if (position != null) {
				Location location = new Location("yowindow");
				location.setLatitude(position.getLatitude());
				location.setLongitude(position.getLongitude());
				location.setAccuracy(1000);
				builder.setLocation(location);
			}
		}
		AdRequest request = builder.build();
		return request;
	}

	private void destroyBanner() {
		if (TRACE) D.p("destroyBanner()");
		// The listener is detached first so the destroyed view cannot trigger update(). myBanner
		// is then nulled so update() knows to create a new one.
		myBanner.setAdListener(null);
		myBannerContainer.removeView(myBanner);
		myBanner.destroy();
		myBanner = null;
	}
	
	private void updateBannerContainerVisibility() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
		// The container shows only for a free license with no ads purchase and a selected
		// location. Otherwise it is GONE and update() will not want a banner.
		myIsBannerContainerVisible = licenseManager.isFree() && !licenseManager.isNoAdsPurchased() && locationManager.getSelectedId() != null;
		if (TRACE) D.p("updateBannerContainerVisibility() myIsBannerContainerVisible=" + myIsBannerContainerVisible);
		myBannerContainer.setVisibility(myIsBannerContainerVisible ?  View.VISIBLE : View.GONE);
	}
	
	public float getHeight() {
		return myHeight;
	}

	private class MyAdListener extends AdListener {
		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// A failed load still counts as finished, so update() proceeds with its visibility
			// logic. The message is used only for tracing.
			if (myIsDisposing) return;
			String message = "";
			switch (errorCode) {
				case 0:
					message = "Internal error";
					break;
				case 1:
					message = "Invalid request";
					break;
				case 2:
					message = "Network Error";
					break;
				case 3:
					message = "No fill";
					break;
			}
			if (TRACE) D.p(String.format("onAdFailedToLoad(%s)", message));
			myIsBannerLoadFinished = true;
			update();
		}

		@Override
		public void onAdLeftApplication() {
			// Forwards the user leaving the app through an ad to the app's onAdTapped signal.
			myApp.onAdTapped.dispatch(null);
		}

		@Override
		public void onAdLoaded() {
			if (TRACE) {
				D.p("onAdLoaded(), banner.height=" + myBanner.getHeight() + ", mediationAdapter=" + myBanner.getMediationAdapterClassName());
			}
			if (myIsDisposing) return;
			myIsBannerLoadFinished = true;
			update();
		}
		@Override
		public void onAdOpened() {
		}
	}
}
