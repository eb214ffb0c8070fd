package yo.app.view.phone;

import rs.lib.D;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import yo.app.App;
import yo.app.model.AppModel;
import yo.app.view.AppView;
import yo.app.view.InspectorFolderController;
import yo.app.view.screen.AlarmPromptController;
import yo.app.view.screen.AppScreen;
import yo.app.view.screen.ForecastPanelController;
import yo.app.view.screen.HeaderController;
import yo.app.view.screen.InfoPanelController;
import yo.app.view.screen.LiveButtonController;
import yo.app.view.screen.RefreshSwitchController;
import yo.app.view.screen.TimeBarController;
import yo.app.view.screen.TimeIndicatorController;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsUi;
import yo.lib.YoLibrary;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class AppPhoneScreen extends AppScreen {
	public AppPhoneScreen(App app) {
		super(app);
	}
	
	@Override
	protected void doAfterPreload() {
		myHeaderController = new HeaderController(myApp);
		myForecastPanelController = new ForecastPanelController(myApp);
		myTimeBarController = new TimeBarController(myApp);
		myTimeIndicatorController = new TimeIndicatorController(this);
		myInspectorFolderController = new InspectorFolderController(this);
		myInfoPanelController = new InfoPanelController(this);
		myLiveButtonController = new LiveButtonController(this);
		myRefreshSwitchController = new RefreshSwitchController(this);
		myAlarmPromptController = new AlarmPromptController(this);
		
		
		// This container is added to the top HUD first; doLayout() later inserts the inspector at
		// its index, so the inspector is drawn beneath the header, panels and time bar.
		myTimeBarContainer = new DisplayObjectContainer();
		
		getTopHud().addChild(myTimeBarContainer);
		
		RsControl headerView = myHeaderController.requestView();
		getTopHud().addChild(headerView);

		RsControl v = myForecastPanelController.requestView();
		getTopHud().addChild(v);
		
		v = myTimeBarController.requestView();
		getTopHud().addChild(v);
		
		v = myTimeIndicatorController.requestView();
		getTopHud().addChild(v);
		
		this.addChild(yostage);
		
		DisplayUtil.nest(this, getHud(), true);
		
		
		// Tab 0 is selected for the full HUD and tab 1 otherwise.
		int tabIndex = (OptionsUi.isFullHud()) ? 0 : 1;
		getTopHud().getSwipeController().setSelectedIndex(tabIndex);
		
		
		Options.geti().onChange.add(onOptionsChange);
	}
	
	
	protected void doBeforeChildrenDispose() {
		// The time bar controller works as a marker that doAfterPreload() ran, so disposing a
		// screen that never preloaded skips this block.
		if (myTimeBarController != null) {
			myHeaderController.dispose();
			myHeaderController = null;
			
			myForecastPanelController.dispose();
			myForecastPanelController = null;
			
			myTimeBarController.dispose();
			myTimeBarController = null;
			
			myTimeIndicatorController.dispose();
			myTimeIndicatorController = null;
			
			myInspectorFolderController.dispose();
			myInfoPanelController.dispose();
			myInfoPanelController = null;
			
			myLiveButtonController.dispose();
			myLiveButtonController = null;
			
			Options.geti().onChange.remove(onOptionsChange);
		}
		super.doBeforeChildrenDispose();
	}
	
	protected void doSetUiEnabled(boolean value) {
		
	}
	
	public HeaderController getHeaderController(){
		return myHeaderController;
	}
	
	private EventListener onOptionsChange = new EventListener() {
		public void onEvent(Event event) {
			// invalidate() is queued through the screen's thread controller rather than called
			// directly inside the Options event.
			getThreadController().queueEvent(new Runnable() {
				public void run() {
					invalidate();
				}
			});		
		}
	};
	
	protected void doLayout() {
		boolean rtl = RsLocale.rtl;
		AppModel model = myApp.getModel();
		AppView view = myApp.getView();
		boolean isFullHud = OptionsUi.isFullHud();
		
		
		Stage stage = view.getStage();
        float dpiScale = stage.getUiManager().dpiScale;
        float w = getWidth();
        float h = getHeight();
		
        // A zero-sized screen cannot be laid out, so the pass is abandoned and nothing is
        // positioned.
        if (w == 0 || h == 0) {
        	D.severe("AppPhoneScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
        	return;
        }
		
        float bottom = 0;
        
		// Gaps scale with density, for example 4*2 = 8 px at dpiScale 2.
		float verticalGap = 4*dpiScale;
		float horizontalGap = 4*dpiScale;
		this.verticalGap = verticalGap;
		this.horizontalGap = horizontalGap;
		
		if (myDialogGlass.parent != null) {
			myDialogGlass.setWidth(getWidth());
			myDialogGlass.setHeight(getHeight());
		}
		
		if (getHud().parent != null && getHud().isVisible()) {
			RsControl header = myHeaderController.requestView();
			boolean headerVisible = this.stage.isPortraitOrientation() && OptionsUi.isComponentVisible("header");
			if (header != null) header.setVisible(headerVisible);
			
			// The header appears only in portrait and when enabled; it is 112*dpiScale tall, for
			// example 224 px at dpiScale 2, which becomes the new bottom.
			if(headerVisible)
			{
				header.setX(0);
				header.setY((float) Math.floor(0));
				header.setSize(w, (float) Math.floor(112 * dpiScale));
				bottom += header.getHeight();
			}
			
			boolean isForecastPanelVisible = OptionsUi.isComponentVisible("forecastPanel");
			RsControl forecastPanel = myForecastPanelController.requestView();
			if (forecastPanel != null) forecastPanel.setVisible(isForecastPanelVisible);
			if (isForecastPanelVisible){
				myForecastPanelController.getView().setRoundTop(this.stage.isPortraitOrientation());
				forecastPanel.setWidth(w);
				// validate() runs before getHeight() so the height reflects the new width.
				forecastPanel.validate();
				forecastPanel.setX(0);
				forecastPanel.setY((float) Math.floor(bottom));
				bottom += forecastPanel.getHeight();
			}
			
			boolean isTimeBarVisible = OptionsUi.isComponentVisible("timeBar") && this.stage.isPortraitOrientation();
			RsControl timeBar = myTimeBarController.requestView();
			if (timeBar != null) timeBar.setVisible(isTimeBarVisible);
			
			if(isTimeBarVisible){
				timeBar.setWidth(w);
				timeBar.validate();
				timeBar.setX(0);
				timeBar.setY((float) Math.floor(bottom));
				bottom += timeBar.getHeight();
			}
			// Height of the fixed top strip (header, forecast panel, time bar), passed to the top
			// HUD as its top height.
			int topHudHeight = (int)bottom;
	
			InspectorFolder inspector = myInspectorFolderController.getView();
			// The inspector is built once, on the first layout with a visible HUD, and inserted
			// just before myTimeBarContainer.
			if(inspector == null)
			{
				PhoneInspector phoneInspector = new PhoneInspector(model.getMomentModel());
				phoneInspector.setInteractive(true);
				TemperatureIndicator temperatureIndicator = new TemperatureIndicator(model.getMomentModel());
				inspector = myInspectorFolderController.createView(phoneInspector, temperatureIndicator);
				int index = this.getTopHud().children.indexOf(myTimeBarContainer);
				this.getTopHud().addChildAt(inspector,index);
			}
			if(myWasResized) inspector.wasRotated();
			if(inspector != null) inspector.setVisible(true);
			
			myInspectorFolderController.getView().setInteractive((!isFullHud) || this.stage.isPortraitOrientation());
			
			boolean isTemperatureIndicatorExpandable = this.stage.isPortraitOrientation() && isFullHud;
			TemperatureIndicator tempIndicator = myInspectorFolderController.getTemperatureIndicator();
			tempIndicator.setExpandable(isTemperatureIndicatorExpandable);
			tempIndicator.validate();
			inspector.setWidth(w);
			inspector.setStageHorizontalMargin((int)horizontalGap);
			inspector.validate();
			inspector.setX(0);
			inspector.setY(bottom + verticalGap);
			
			float inspectorBottom = inspector.getY() + inspector.getHeight();
			float contentBottom = inspectorBottom;
			// When the inspector is closed, the top HUD ends at the time bar instead of including
			// the inspector's height.
			if (!inspector.isOpen()) contentBottom = bottom;
	
			getTopHud().setSize(getWidth(), contentBottom);
			getTopHud().setTopHeight(topHudHeight);
			
			
			int liveButtonBase = (int)inspectorBottom;
			float livePanelBottom = liveButtonBase;
			float livePanelTop = (int)(inspectorBottom + verticalGap);
			float livePanelLeft;
			
			RsControl timeIndicator = myTimeIndicatorController.requestView();
			if(timeIndicator != null)
				timeIndicator.setVisible(true);
			timeIndicator.validate();
			
			float timeIndicatorTop = bottom + verticalGap;
			float timeIndicatorLeft;
			
			// With the inspector closed, the live button goes below the time indicator. Example:
			// bottom 300, gap 8, indicator height 50 give indicator top 308 and base 358, and in
			// left-to-right layouts the live panel top is 366.
			if (!inspector.isOpen()){
				liveButtonBase = (int)(timeIndicatorTop + timeIndicator.getHeight());
				if (liveButtonBase > livePanelBottom) livePanelBottom = liveButtonBase;
			}
			// In full-HUD mode with the inspector open, the time indicator is moved off the left
			// edge by its width plus 60*dpiScale.
			if (isFullHud && inspector.isOpen()) {
				timeIndicatorLeft = -timeIndicator.getWidth() - 60*dpiScale;
			}
			else {
				if (!rtl) {
					livePanelTop = (int)(liveButtonBase + verticalGap);
					timeIndicatorLeft = horizontalGap;
					
				}
				else {
					timeIndicatorLeft = horizontalGap;
				}
			}
	
			timeIndicator.setX((int)timeIndicatorLeft);
			timeIndicator.setY((int)timeIndicatorTop);
			
			
			RsControl refreshSwitch = myRefreshSwitchController.requestView();
			if(refreshSwitch.parent == null) getTopHud().addChild(refreshSwitch);
			float baseX = w/2;
			float baseY = contentBottom;
			myRefreshSwitchController.setBaseLocation((int)baseX,(int)baseY);
			//setup live button
			RsControl liveButton;
			livePanelLeft = (float)Math.floor(horizontalGap);
			liveButton = myLiveButtonController.getView();
			if(liveButton == null)
			{
				liveButton = myLiveButtonController.createView();
				this.getTopHud().addChild(liveButton);
			}
			liveButton.validate();
			
			myLiveButtonController.setVisibleX( rtl ? (int)(this.getWidth() - liveButton.getWidth() - horizontalGap) : (int)livePanelLeft);
			// The hidden position is just past the screen edge: the right edge for right-to-left
			// locales, the left edge otherwise.
			myLiveButtonController.setInvisibleX( rtl ? (int)this.getWidth() : -(int)liveButton.getWidth());
			
			float liveButtonTop = livePanelTop;
			// In right-to-left locales the live panel top is not moved below the time indicator,
			// so the button is pushed 30*dpiScale lower instead.
			if (rtl) liveButtonTop += 30*dpiScale;
	
			liveButton.validate();
			liveButton.setY((int) liveButtonTop);
			
			int liveButtonBottom = (int)(liveButtonTop + liveButton.getHeight() + verticalGap);
			if (liveButtonBottom > livePanelBottom) livePanelBottom = liveButtonBottom;
			
			// from here on bottom is the top of the debug panel and later the upper limit for the alarm prompt
			bottom = livePanelBottom;
			RsControl infoPanel = myInfoPanelController.view;
			if(infoPanel != null)
			{
				if(infoPanel.parent == null) getTopHud().addChild(infoPanel);
				// The info panel is centred horizontally below the live panel, and its bottom
				// becomes the top for the debug panel.
				if(infoPanel.isVisible())
				{
					infoPanel.validate();
					infoPanel.setX((int)(w/2 - infoPanel.getWidth()/2));
					infoPanel.setY((int)(livePanelBottom + verticalGap));
					float infoPanelTop = infoPanel.getY();
					float infoPanelBottom = infoPanelTop + infoPanel.getHeight();
					bottom = infoPanelBottom;
					if (infoPanelBottom > livePanelBottom) livePanelBottom = infoPanelBottom;
				}
			}
			
			
			RsControl debugPanel = myDebugPanelController.getView();
			if (debugPanel != null) {		
				if (debugPanel.isVisible()) {
					debugPanel.setX(0);
					debugPanel.setY(bottom);
					bottom += debugPanel.getHeight() + verticalGap;
				}
			}
			// The HUD height ends at livePanelBottom, the lowest of the live button and the
			// visible info panel.
			getHud().setSize(w, livePanelBottom);
		}
		
		boolean isCopyrightBarVisible = 
				this.stage.isPortraitOrientation()
				&& !OptionsGeneral.isImmersiveModeEnabled()
				&& !OptionsDebug.isCopyrightBarHidden() && !D.SCREEN_SHOOTING
				;
		RsControl copyrightBar = myCopyrightBar;
		// The bar is created only when first needed and inserted at index 0, so it is drawn behind
		// every other child of the screen.
		if (isCopyrightBarVisible && copyrightBar == null) {
			myCopyrightBar = new CopyrightBar(model.getLocation());
			copyrightBar = myCopyrightBar;
			copyrightBar.setHeight(44 * dpiScale);
			this.addChildAt(copyrightBar, 0);
		}
		if (copyrightBar != null) copyrightBar.setVisible(isCopyrightBarVisible);
		float copyrightHeight = 0;
		if (isCopyrightBarVisible){
			copyrightBar.setWidth(w);
			copyrightBar.validate();
			copyrightBar.setX(0);
			copyrightBar.setY((float) Math.floor(h - copyrightBar.getHeight()));
			copyrightHeight += copyrightBar.getHeight();
		}
		
		
		RsControl alarmPrompt = myAlarmPromptController.getView();
		if (alarmPrompt != null) {
			if (alarmPrompt.isVisible()) {
				if (alarmPrompt.parent == null) getHud().addChild(alarmPrompt);
				if (alarmPrompt.isVisible()) {
					alarmPrompt.validate();
					float promptX = (int)(w/2 - alarmPrompt.getWidth()/2);
					// The prompt sits a quarter of the way down the free space. Example: h 1000,
					// bar 88, bottom 400, prompt 100 give (1000-88-400-100)/4+400 = 503. It is
					// never placed higher than bottom plus one gap.
					float promptY = (h - copyrightHeight - bottom - alarmPrompt.getHeight())*1.0f/4 + bottom;
					if (promptY <= bottom + verticalGap) {
						promptY = bottom + verticalGap;
					}
					alarmPrompt.setX(promptX);
					alarmPrompt.setY((int)promptY);
					float contentHeight = alarmPrompt.getY() + alarmPrompt.getHeight();
				}
			} 
			else {
				// A hidden prompt is removed from the HUD so that it is re-added only when shown
				// again.
				if (alarmPrompt.parent != null) alarmPrompt.parent.removeChild(alarmPrompt);
			}
		}
		
		
		
		
		EventBox box = myEventBox;
		if (box == null) {
			box = new EventBox(this.stage, YoLibrary.getThreadInstance().uiAtlas, model.getMomentModel());
			myEventBox = box;
			this.addChild(box);
		}
		if(box != null) box.setVisible(true);
		box.validate();
		box.setX(0);
		box.setY(0 + h  - copyrightHeight - box.getHeight());
		
		
		
		YoStage YoStage = view.screen.yostage;
		YoStage.getStageModel().getSkyModel().setTopY(this.stage.isPortraitOrientation()?250:0);
		int stageHeight = (int)(stage.getHeight() - 0 - copyrightHeight);
		
		YoStage.setBounds(0,0, this.getWidth(), stageHeight);
		

	}
}
