/*
 * Drives the header's title: a pressable container that shows the selected location's name, an
 * optional geolocation arrow, and a search icon for app role 1. The constructor builds the view
 * and subscribes to location-manager changes, touch motion and colour-scheme changes, and dispose
 * removes those same three listeners. update refreshes the text and icon visibility and
 * invalidates up through the header so it can lay out the new title width. A tap that ends inside
 * the view dispatches onAction, first leaving the highlighted initial search state if it was
 * entered.
 */
package yo.app.view.screen;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class HeaderLocationButtonController {
	private RsSkinnedContainer myView;
	private Header myHeader;
	private TextField myTxt;
	private RsFlowContainer myContainer;
	private App myApp;
	private Sprite myGeoLocationIcon;
	private Sprite myDownIcon;
	public Signal onAction = new Signal();
	/**
	 * True between enterInitialLocationSearchState and the next tap; while set, the default skin
	 * shows its highlight.
	 */
	private boolean myInitialLocationSearchState = false;

	public HeaderLocationButtonController (App app, Header header) {
		UiManager uiManager = app.getView().getStage().getUiManager();
		float scale = uiManager.dpiScale;
		myApp = app;
		myHeader = header;
		YoLibrary lib = YoLibrary.getThreadInstance();
		TextureAtlas a = lib.uiAtlas;

		HorizontalLayout layout = new HorizontalLayout();
		layout.supportsRtl = true;
		layout.setVerticalAlign(2);
		layout.setGap(16 * scale);
		layout.setPaddingRight(0 * scale);
		layout.setPaddingLeft(0);
		myContainer = new RsFlowContainer(layout);

		myView = new RsSkinnedContainer(myContainer);
		myView.name = "location-button";
		myView.setInteractive(true);
		myView.supportsRtl = true;
		// Leading padding is set after the view is built and reserves 72 dp, or 104 dp on tablets,
		// before the icon; at scale 2 that is 144 or 208 px.
		layout.setPaddingLeft(DeviceProfile.isTablet ? (int) (104 * scale) : (int) (72 * scale));

		myGeoLocationIcon = new Sprite(a.createTexture("geo-location-arrow"));
		myContainer.addChild(myGeoLocationIcon);

		myTxt = new TextField(myHeader.fontStyle);
		myTxt.setText("?");
		// Caps the name at 390 dp on phones and 1000 dp on tablets, so long names can't push the
		// end buttons out of the header.
		myTxt.setMaxWidth(DeviceProfile.isTablet ? (int) (1000 * scale) : (int) (390 * scale));
		myContainer.addChild(myTxt);
		
		if (myApp.getRole() == 1) {
			myDownIcon = new Sprite(a.createTexture("search"));
			myContainer.addChild(myDownIcon);
		}
		
		Host.geti().getModel().getLocationManager().onChange.add(onLocationManagerChange);
		// update runs once here, so the text shows the current location instead of the placeholder
		// "?" before any change event arrives.
		update();
		myView.onMotion.add(onMotionSignal);
		uiManager.onSchemeChange.add(onSchemeChange);
	}

	
	public void dispose () {
		Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
		myView.onMotion.remove(onMotionSignal);
		myApp.getView().getStage().getUiManager().onSchemeChange.remove(onSchemeChange);
	}
	
	private void onTouchBegan (RsMotionEvent e) {
		myView.setPressed(true);
	}

	private void onTouchMove (RsMotionEvent e) {
		// The view stays pressed only while the pointer is still over it, so dragging off releases
		// the pressed look without cancelling the gesture.
		myView.setPressed(myView.isHit());
	}

	/**
	 * A tap counts only if the finger lifts while over the view.
	 */
	private void onTouchEnd (RsMotionEvent e) {
		myView.setPressed(false);
		if (myView.isHit()) {
			action();
		}
	}

	@TargetApi(23)
	private void update () {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String locationId = locationManager.getSelectedId();
		String actualLocationId = locationManager.resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(actualLocationId);
		
		if (info == null) throw new RuntimeException("info missing for locationId=" + actualLocationId + ", options...\n" + Options.geti().toString());

		boolean geoLocationPermission = true;
		// Before API 23 the permission is granted at install, so the check is only made at runtime
		// on 23 and later.
		if (android.os.Build.VERSION.SDK_INT >= 23) {			
			geoLocationPermission = myApp.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		// The arrow tests the unresolved selected id, so it shows only while home is selected and
		// geolocation is enabled in the app, in Android, and by permission.
		myGeoLocationIcon.setVisible(
			Location.ID_HOME.equals(locationId) 
				&& 
			locationManager.isGeoLocationEnabled() 
				&&
			locationManager.isAndroidGeoLocationEnabled() 
				&&
			geoLocationPermission
		);
		String name = info.getName();
		// With no home location set, a localised prompt replaces the location name.
		if (locationManager.getHomeId() == null) {
			name = RsLocale.get("Tap to search for a location");
		} 
		
		myTxt.setText(name);
		updateColor();
		
		// Invalidates container, view and header in that order so a changed text width reaches
		// Header.doLayout.
		myContainer.invalidate();
		myView.invalidate();
		myHeader.invalidate();
	}
	
	/**
	 * Text takes the scheme colour and alpha; icons stay white at 70% of the scheme alpha, so a
	 * scheme alpha of 0.8 gives icons 0.56.
	 */
	private void updateColor () {
		UiManager uiManager = myApp.getView().getStage().getUiManager();
		int color = uiManager.getSchemeInt("color");
		float a = uiManager.getSchemeFloat("alpha");
		myTxt.setColor(color);
		myTxt.setAlpha(a);
		myGeoLocationIcon.setColor(0xffffff);
		myGeoLocationIcon.setAlpha(0.7f * a);
		if (myDownIcon != null) {
			myDownIcon.setColor(0xffffff);
			myDownIcon.setAlpha(0.7f * a);
		}
	}
	
	/**
	 * Requires the view's default skin to be an AlphaSkin, because the highlight is started
	 * through that cast.
	 */
	public void enterInitialLocationSearchState () {
		myInitialLocationSearchState = true;
		((AlphaSkin)myView.getDefaultSkin()).startHighlight();
		update();
	}
	
	private void exitInitialLocationSearchState () {
		// A call outside the highlight state only logs an error and changes nothing.
		if (!myInitialLocationSearchState) {
			D.severe("Not in highlight state");
			return;
		}
		myInitialLocationSearchState = false;
		((AlphaSkin)myView.getDefaultSkin()).stopHighlight();
		update();
	}
	
	private void action () {
		if (myInitialLocationSearchState) exitInitialLocationSearchState();
		onAction.dispatch(null);
	}

	public RsControl getView () {
		return myView;
	}
	
	//========================
	// LISTENERS
	//========================
	private EventListener onMotionSignal = new EventListener() {
		@Override
		public void onEvent (Event e) {
			RsMotionEvent event = (RsMotionEvent)e;
			// Ignores all motion while the view is not interactive, so a disabled header can't
			// show a press or dispatch onAction.
			if (!myView.isInteractive()) return;
			if (event.isDown()) {
				onTouchBegan(event);
			} else if (event.isMove()) {
				onTouchMove(event);
			} else if (event.isUp()) {
				onTouchEnd(event);
			}
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			updateColor();
		}
	};
	
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			// The refresh is queued on the header's thread controller, so update touches the
			// display objects on that thread whichever thread raised the change.
			myHeader.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run () {
					update();
				}
			});
		}
	};

}
