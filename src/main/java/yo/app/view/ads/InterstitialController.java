/*
 * Keeps one interstitial ad loaded and decides when to show it. start() creates the ad, subscribes
 * to the app's start, stop and native-UI signals and begins loading. Those signals, requestShow()
 * and the ad's load callback all end in update(), which shows the ad only when a request is
 * pending and every gating condition holds. requestShow() and glShow() run their work through the
 * main thread controller, and the queued runnables and the load callback check the disposing flag.
 * After a show, a skip countdown and a wait timer throttle the next one.
 */
package yo.app.view.ads;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.astro.EarthPosition;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class InterstitialController {
	private static final boolean DEBUG = false;
	/**
	 * Milliseconds, so 60*1000 is one minute; update() refuses to show while the timer built from
	 * this value is running.
	 */
	private static final long WAIT_DELAY = 60*1000;
	/**
	 * Number of qualifying show attempts dropped before the first ad appears; after each show the
	 * countdown is reset to NEXT_SKIP_COUNT.
	 */
	private static final int FIRST_SKIP_COUNT = 1;
	private static final int NEXT_SKIP_COUNT = 4;
	private App myApp;
	private InterstitialAd myInterstitial;
	
	private EventListener onStop = new rs.lib.event.EventListener() {
		public void onEvent(rs.lib.event.Event event) {
			update();
		}
	};
	
	private EventListener onStart = new rs.lib.event.EventListener() {
		public void onEvent(rs.lib.event.Event event) {
			update();
		}
	};
	
	private EventListener onNativeUiOpen = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			update();
		}
	};
	
	private EventListener onNativeUiClose = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private AdListener myAdListener = new AdListener() {
		public void onAdLoaded() {
			super.onAdLoaded();
			// Callbacks that arrive after dispose() are ignored. Otherwise the ad is marked loaded
			// and update() runs again, so a request that was waiting only for the load can be
			// served at once.
			if (myIsDisposing)return;
			if (myApp == null) {
				D.severeStackTrace();
				return;
			}
			myIsLoaded = true;
			
			update();
		}
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			
			D.severe("InterstitialController.onAdFailedToLoad()");
			myIsLoaded = false;
		}
		// Closing the ad clears both flags and loads the next ad right away, so a later request
		// finds one ready.
		public void onAdClosed() {
			myIsVisible = false;
			myIsLoaded = false;
			startLoading();
		}	
	};
	
	private rs.lib.event.EventListener tickWait = new rs.lib.event.EventListener() {
		public void onEvent(rs.lib.event.Event e) {
			
		}
	};

	private boolean myIsDisposing = false;
	private boolean myIsLoaded = false;
	private boolean myIsSupported = true;
	private boolean myIsVisible = false;
	
	private rs.lib.util.Timer myWaitTimer;
	private boolean myShowRequested = false;
	private int mySkipCountdown = FIRST_SKIP_COUNT;
	
	public InterstitialController(App app) {
		myApp = app;
		myWaitTimer = new rs.lib.util.Timer(WAIT_DELAY, 1);
		myWaitTimer.onTick.add(tickWait);
	}
	
	/**
	 * Signal listeners are removed only inside the null check, so this unsubscribes only if
	 * start() has run.
	 */
	public void dispose() {
		myIsDisposing = true;
		myWaitTimer.onTick.remove(tickWait);
		if (myInterstitial != null) {
			myInterstitial.setAdListener(null);
			myInterstitial = null;
			
			myApp.onStartSignal.remove(onStart);
			myApp.onStopSignal.remove(onStop);
			myApp.onNativeUiOpen.remove(onNativeUiOpen);
			myApp.onNativeUiClose.remove(onNativeUiClose);
		}
	}
	
	/**
	 * Must run before update() or startLoading() can reach the ad, because myInterstitial stays
	 * null until here.
	 */
	public void start() {
		myInterstitial = new InterstitialAd(myApp.getContext());
	    myInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    myInterstitial.setAdListener(myAdListener);
	    
	    myApp.onStartSignal.add(onStart);
		myApp.onStopSignal.add(onStop);
		myApp.onNativeUiOpen.add(onNativeUiOpen);
		myApp.onNativeUiClose.add(onNativeUiClose);
		
	    startLoading();
	}
	
	private void startLoading() {
		
		
		AdRequest.Builder builder = new AdRequest.Builder(); ;
		AdRequest request;
		
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String locationId = locationManager.resolveId(locationManager.getSelectedId());
		EarthPosition postion = LocationInfoCollection.geti().get(locationId).getEarthPosition();
		
		// The request carries a location only when the selected location has an Earth position;
		// the 1000 accuracy is in metres, as Android's Location uses.
		if (postion != null) {
			Location location = new Location("yowindow");
			location.setLatitude(postion.getLatitude());
			location.setLongitude(postion.getLongitude());
			location.setAccuracy(1000.f);
			
			builder.setLocation(location);
		}
		request = builder.build();
	    
	    myInterstitial.loadAd(request);
	    
	}
	
	/**
	 * The show is gated by pending request, not already visible, ad loaded, free license without
	 * the no-ads purchase, app running, tutorial done (or TV), no native UI open, and more than
	 * two launches.
	 */
	public void update() {
		LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
		boolean showNow =
			myIsSupported
			&& myShowRequested
			&& !myIsVisible
			&& myIsLoaded
			&& licenseManager.isFree()
			&& !myApp.isStopped()
			&& !licenseManager.isNoAdsPurchased()
			&& (OptionsGeneral.isTutorialComplete() || DeviceProfile.isTv)
			&& !myApp.isNativeUiOpen();
		
		if (D.debug) {
		}
		showNow = showNow && OptionsGeneral.getLaunchCount() > 2;
		
		// The request is consumed as soon as the conditions hold, even when the skip countdown or
		// the running timer then suppresses the show.
		if (showNow) myShowRequested = false;
		
		if (D.debug) {
		}
		
		// Trace: the countdown starts at 1, so the first qualifying request drops it to 0 and
		// shows nothing. The next one shows the ad and resets it to 4, so four more qualifying
		// requests are dropped before another show.
		if (showNow && mySkipCountdown > 0) {
			mySkipCountdown--;
			showNow = false;
		}
	
		if (!myWaitTimer.isRunning() && showNow) {
			glShow();
			
			mySkipCountdown = NEXT_SKIP_COUNT;
			myWaitTimer.stop();
			myWaitTimer.start();
		}
	}
	
	public void requestShow() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			public void run() {
				if (myIsDisposing) return;
				myShowRequested = true;
				update();
				
			}
		});
	}
	
	/**
	 * myIsVisible is set before the queued show() runs, so an update() in between cannot schedule
	 * a second show.
	 */
	private void glShow() {
		myIsVisible = true;
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				if (myIsDisposing) return;
				show();
			}

		});
	}
	
	public void show() {
		if (myInterstitial == null) {
			D.severe("myInterstitial is null");
			return;
		}
		// Only logs here; show() is still called on the ad.
		if (!myInterstitial.isLoaded()) {
			D.severe("Interstitial is not loaded yet");
		}
		myInterstitial.show();
	}

	public boolean getVisible() {
		return myIsVisible;
	}

}
