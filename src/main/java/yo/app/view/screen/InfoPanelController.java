/*
 * Builds and maintains the screen's info panel: a vertical flow container holding the weather
 * state panel and, while the landscape reports an error, a text line describing it. The
 * constructor subscribes to stage landscape changes, the current landscape's content errors, the
 * weather panel's visibility and resize signals, and the top HUD's horizontal scroll, and dispose
 * removes these subscriptions. Each change path funnels into invalidate, which relayouts the panel
 * and host and recomputes visibility. The panel shows only when it has children and either the
 * device is a TV or the tutorial is complete.
 */
package yo.app.view.screen;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;

import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.ui.weather.WeatherStatePanel;

public class InfoPanelController {
	public RsControl view;
	private AppScreen myHost;
	private WeatherStatePanel myWeatherStatePanel;
	private TextField myLandscapeErrorTxt;
	/**
	 * The landscape whose content-error signal is subscribed; kept so that exact object can be
	 * unsubscribed when the stage switches landscapes or on dispose.
	 */
	private Landscape myTrackedLandscape;

	public InfoPanelController (AppScreen value) {
		myHost = value;
		AppModel model = myHost.getApp().getModel();
		float scale = myHost.stage.getUiManager().dpiScale;
		
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(5);
		// Padding is 16 dp on the sides and 8 dp top and bottom, so 32 px and 16 px at scale 2.
		float side = 16 * scale;
		float vertical = 8 * scale;
		layout.setPaddingLeft(side);
		layout.setPaddingRight(side);
		layout.setPaddingTop(vertical);
		layout.setPaddingBottom(vertical);

		RsFlowContainer c = new RsFlowContainer(layout);
		c.name = "info-panel";
		
		view = c;
	
		MomentModel momentModel = model.getMomentModel();
		myWeatherStatePanel = new WeatherStatePanel(momentModel);
		myWeatherStatePanel.update();
		myWeatherStatePanel.showWeatherExpiredWarning = true;
		myWeatherStatePanel.setHudReadConflict(myHost.getHudReadConflict());
		// The weather state is editable, and its action listener is attached, only when the app
		// has an activity to open location properties in.
		boolean isEditable = myHost.getApp().getAppActivity() != null;
		myWeatherStatePanel.setEditable(isEditable);
		if (isEditable) myWeatherStatePanel.onAction.add(onWeatherStateAction);
		myWeatherStatePanel.onVisibleChange.add(onWeatherStatePanelVisibleChange);
		myWeatherStatePanel.onResize.add(onWeatherStatePanelResizeChange);
		// The weather panel is nested according to its current visibility, and the same call is
		// repeated whenever its visibility changes.
		DisplayUtil.nest(c, myWeatherStatePanel, myWeatherStatePanel.isVisible());
		
		YoStage yoStage = myHost.yostage;
		yoStage.onLandscapeChange.add(onLandscapeChange);
		myTrackedLandscape = yoStage.getLandscape();
		myTrackedLandscape.onContentErrorChange.add(onLandscapeContentErrorChange);
		
		myHost.getTopHud().getSwipeController().onScrollX.add(onTopHudSwipeScroll);
		
		updateLandscapeErrorTxt();
		
		validateVisibility();
	}
	
	public void dispose () {
		myHost.yostage.onLandscapeChange.remove(onLandscapeChange);
		if (myTrackedLandscape != null) {
			myTrackedLandscape.onContentErrorChange.remove(onLandscapeContentErrorChange);
		}
		myWeatherStatePanel.onVisibleChange.remove(onWeatherStatePanelVisibleChange);
		myWeatherStatePanel.onResize.remove(onWeatherStatePanelResizeChange);
		myWeatherStatePanel.dispose();
		myWeatherStatePanel = null;
		myHost.getTopHud().getSwipeController().onScrollX.remove(onTopHudSwipeScroll);
	}
	
	private void updateLandscapeErrorTxt () {
		YoStage yoStage = myHost.yostage;
		
		// A stage-level landscape error takes priority; otherwise the current landscape's content
		// error is used, and a null landscape means no error.
		Exception error = yoStage.getLandscapeError();
		if (error == null && yoStage.getLandscape() != null) error = yoStage.getLandscape().getContentError();
		
		boolean isErrorVisible = error != null;
		// The error text counts as shown when it exists and has a parent; if that already matches
		// whether an error exists, nothing is added, removed or invalidated.
		boolean isErrorTxtVisible = myLandscapeErrorTxt != null && myLandscapeErrorTxt.parent != null;
		if (isErrorTxtVisible == isErrorVisible) return;
		RsControl c = view;
		if (isErrorVisible) {
			TextField tf = myLandscapeErrorTxt;
			// The text field is created on first need and reused after that, so it is re-added
			// rather than rebuilt when a later error appears.
			if (tf == null) {			
				tf = new TextField(myHost.stage.getUiManager().theme.getMediumFontStyle());
				myLandscapeErrorTxt = tf;
			}
			c.addChild(tf);
			tf.setText(RsLocale.get("Landscape") + ": " + RsLocale.get(error.getMessage()));
		} else {
			if (myLandscapeErrorTxt != null) {
				c.removeChild(myLandscapeErrorTxt);
			}
		}
		invalidate();
	}
		
	private void validateVisibility () {
		// Counts children so an empty panel stays hidden, for example when the weather panel is
		// not nested and there is no landscape error.
		boolean isVisible = view.children.size() != 0 && (DeviceProfile.isTv || OptionsGeneral.isTutorialComplete());
		view.setVisible(isVisible);
	}
	
	/**
	 * Visibility is recomputed after invalidating, because adding or removing children changes the
	 * child count it depends on.
	 */
	private void invalidate () {
		view.invalidate();
		myHost.invalidate();
		validateVisibility();
	}
	
	//=====================================
	//			listeners
	//=====================================
    private EventListener onLandscapeChange = new EventListener() {
    	@Override
    	public void onEvent (Event e) {
    		Landscape landscape = myHost.yostage.getLandscape();
    		// Moves the error subscription from the old landscape to the new one, so only the
    		// current landscape's content errors refresh the text.
    		if (myTrackedLandscape != landscape) {
            	if (myTrackedLandscape != null) {
            		myTrackedLandscape.onContentErrorChange.remove(onLandscapeContentErrorChange);
            	}
            	myTrackedLandscape = landscape;
            	if (myTrackedLandscape != null) myTrackedLandscape.onContentErrorChange.add(onLandscapeContentErrorChange);
    		}
    		updateLandscapeErrorTxt();
    	}
    };

    private EventListener onLandscapeContentErrorChange = new EventListener() {
    	@Override
    	public void onEvent (Event e) {
    		updateLandscapeErrorTxt();
    	}
    };

 	private EventListener onWeatherStateAction = new EventListener() {
		public void onEvent (Event e) {
			Location location=myHost.getApp().getModel().getLocation();
			// if geolocation not found, do not open
			if(location.isGeoLocation() && location.getGeoLocationInfo().getLocationId()==null){
				return;
			}
			// The tracking hit and opening of location properties are queued on the main thread
			// controller rather than run in this listener.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("tap weather state").build());
					myHost.getApp().getAppActivity().openLocationProperties();
				}
			});
		}
	};

	private EventListener onWeatherStatePanelVisibleChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			DisplayUtil.nest(view, myWeatherStatePanel, myWeatherStatePanel.isVisible());
			invalidate();
		}
	};
	
	private EventListener onWeatherStatePanelResizeChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			invalidate();
		}
	};
	
	private EventListener onTopHudSwipeScroll = new EventListener() {
		@Override
		public void onEvent (Event e) {
			// Cancels any pending press on the weather panel when the top HUD scrolls sideways, so
			// a horizontal swipe is not also taken as a tap on the weather state.
			myWeatherStatePanel.cancelPress();
		}
	};
	
}
