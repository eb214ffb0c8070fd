/*
 * Builds the app's Header and wires its end buttons to app actions. createView constructs the
 * header, installs the location button from HeaderLocationButtonController as its title, and
 * sizes, skins and hooks up the landscape and overflow buttons; requestView calls it lazily the
 * first time. The button listeners run on the event path, but the activity work they trigger is
 * queued onto the main thread controller. dispose releases only the location button controller's
 * subscriptions.
 */
package yo.app.view.screen;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.host.Host;
import yo.lib.YoLibrary;

public class HeaderController {
	private Header myView;
	private App myApp;
	private HeaderLocationButtonController myLocationButtonController;

	public HeaderController (App app) {
		myApp = app;
	}
	
	/**
	 * Needs the app's screen stage to exist, since the DPI scale is read from it; the header is
	 * initialised before the title is attached.
	 */
	public Header createView () {
		Header view = new Header();
		view.init();
		myView = view;
		
		final App app = myApp;

		myLocationButtonController = new HeaderLocationButtonController(app, view);
		view.setTitle(myLocationButtonController.getView());
		
		float scale = myApp.getView().screen.stage.getUiManager().dpiScale;
		YoLibrary lib = YoLibrary.getThreadInstance();
		TextureAtlas a = lib.uiAtlas;
		// Button width is 100 dp, or 140 dp on tablets, so at scale 2 a phone button is 200 px
		// wide.
		int buttonW = (int) (100 * scale);
		if (DeviceProfile.isTablet) buttonW = (int) (140 * scale);

		RsButton button = view.landscapeButton;
		// Both end buttons are hidden for app role 2, and Header's layout skips invisible buttons,
		// so the title then extends to the trailing edge.
		if (app.getRole() == 2) {
			button.setVisible(false);
		}
		button.setPaddingLeft(28 * scale);
		button.setPaddingRight(28 * scale);
		button.setWidth(buttonW);
		button.setDefaultIcon(new Sprite(a.createTexture("landscape")));
		button.setAlphaSchemeId("alpha");
		button.onAction.add(onLandscapeButtonAction);

		button = view.overflowButton;
		if (app.getRole() == 2) {
			button.setVisible(false);
		}
		button.setPaddingLeft(28 * scale);
		button.setPaddingRight(28 * scale);
		button.setWidth(buttonW);
		button.setDefaultIcon(new Sprite(a.createTexture("ic_more_vert_white_24dp")));
		button.setAlphaSchemeId("alpha");
		button.onAction.add(onOverflowButtonAction);
		
		return view;
	}
	
	public void dispose () {
		if (myLocationButtonController != null) myLocationButtonController.dispose();
	}
	
    public HeaderLocationButtonController getLocationButtonController () {
		return myLocationButtonController;
	}
    
	/**
	 * Returns null until createView or requestView has run.
	 */
	public Header getView () {
		return myView;
	}

	public Header requestView () {
		if (myView == null) {
			myView = createView();
		}
		return myView;
	}

	//====================================================================
	//			LISTENERS
	//====================================================================
	private EventListener onLandscapeButtonAction = new EventListener() {
		@Override
		public void onEvent (Event e) {
			// The landscape id is read here, before queueing, so the runnable opens the landscape
			// that was current when the button was pressed.
			final String landscapeId = myApp.getModel().getLocation().getInfo().getLandscape();
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run () {
					Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("landscape").setLabel("button").build());
					myApp.getAppActivity().openLandscapeOrganizer(landscapeId);					
				}
			});
		}
	};

	private EventListener onOverflowButtonAction = new EventListener() {
		@Override
		public void onEvent (Event e) {
			// In video-capture builds the overflow button toggles day-swipe capture instead of
			// opening the menu.
			if (D.VIDEO_CAPTURE) {
				myApp.switchDaySwipeCaptureEnabled();
				return;
			}
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run () {
					myApp.getAppActivity().getOverflowMenuController().open();
				}
			});
		}
	};

}
