package yo.tv;

import android.annotation.TargetApi;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.app.model.AppModel;
import yo.app.view.InspectorFolderController;
import yo.app.view.screen.AppScreen;
import yo.app.view.screen.ForecastPanelController;
import yo.app.view.screen.InfoPanelController;
import yo.app.view.screen.LiveButtonController;
import yo.app.view.screen.TimeBarController;
import yo.app.view.screen.TimeIndicatorController;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsInspector;
import yo.host.model.options.OptionsUi;
import yo.lib.YoLibrary;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class TvScreen extends AppScreen {
	private TvLocationButton myLocationButton;
	private float hgap;
	private float vgap;
	private DisplayObjectContainer myTvButtons;
	private int hmargin;
	private int vmargin;
	/**
	 * Re-runs layout when options change by queueing invalidate() on this screen's thread
	 * controller, so doLayout reads the new UI options there.
	 */
	private EventListener onOptionsChange = new EventListener() {
		public void onEvent(Event event)
		{
			getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run()
				{
					invalidate();
				}
			});
		}
	};

	/**
	 * App actions such as the weather update go to the main thread controller from
	 * RsSystemContext, not to the screen's own thread controller used for options.
	 */
	private EventListener onUpdateWeatherButtonAction = new EventListener() {
		public void onEvent(Event e)
		{
		
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@Override
				public void run()
				{
					myApp.updateWeather();
				}
			});
		}
	};

	/**
	 * enterPictureInPictureMode needs API level 24, hence the TargetApi annotation on the
	 * runnable; the Activity is reached through the TV fragment.
	 */
	private EventListener onPictureInPictureAction = new EventListener() {
		public void onEvent(Event e)
		{
		
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@TargetApi(24)
				@Override
				public void run()
				{
					myApp.getTvFragment().getActivity().enterPictureInPictureMode();
				}
			});
		}
	};

	private EventListener onNavigationButtonAction = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
		
		
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@Override
				public void run()
				{
					myApp.getTvFragment().getRootFragment().openNavigation();
				}

			});
			
		}
	};

	private EventListener onLandscapeButtonAction = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
			// The landscape id is read when the button fires, before queueing, so the organizer
			// opens for the location's landscape at click time.
			final String landscapeId = myApp.getModel().getLocation().getInfo().getLandscape();
		
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run()
				{
					myApp.getTvFragment().openLandscapeOrganizer(landscapeId);
				}
			});
			
		}
	};

	

	/**
	 * Set in doAfterPreload to 2.5% of the display width (x) and height (y), so content stays
	 * inside the TV overscan area.
	 */
	private Point myOverscanMargins = new Point(0, 0);
	/**
	 * Written by doLayout and read by hudSwipeProgress, which interpolates the button row's x
	 * between these two values.
	 */
	private float myTvButtonsVisibleX = 0;
	private float myTvButtonsHiddenX = 0;

	public TvScreen (App app)
	{
		super(app);
	}
	
	@Override
	protected void doAfterPreload()
	{
		float scale = stage.getUiManager().dpiScale;
		
		myOverscanMargins.x = DeviceProfile.getDisplayWidth() * 0.025f;
		myOverscanMargins.y = DeviceProfile.getDisplayHeight() * 0.025f;
		hgap = 16 * scale;
		vgap = 16 * scale;
		// Each margin is the larger of the scaled gap and the overscan margin, truncated to int.
		// For a 1920x1080 display at scale 2, the overscan is 48x27 and the gap is 32, giving
		// hmargin 48 and vmargin 32.
		hmargin = (int) Math.max(hgap, myOverscanMargins.x);
		vmargin = (int)Math.max(vgap, myOverscanMargins.y);

		myTimeBarController = new TimeBarController(myApp);
		myTimeIndicatorController = new TimeIndicatorController(this);
		myInspectorFolderController = new InspectorFolderController(this);
		myInfoPanelController = new InfoPanelController(this);
		myLiveButtonController = new LiveButtonController(this);

		// Empty placeholder: doLayout inserts the inspector folder at this container's index, so
		// the folder is drawn beneath the time bar and every child added after it.
		myTimeBarContainer = new DisplayObjectContainer();
		getTopHud().addChild(myTimeBarContainer);
		getTopHud().addChild(myTimeBarController.requestView());

		myForecastPanelController = new ForecastPanelController(myApp);
		getTopHud().addChild(myForecastPanelController.requestView());
		ForecastPanel forecastPanel = myForecastPanelController.getView();
		forecastPanel.init();
		forecastPanel.setTimeBar(myTimeBarController.getView());
		forecastPanel.isFixedWidth = true;
		forecastPanel.topMargin = (int)(20 * scale);
		forecastPanel.sideMargin = 0;
		forecastPanel.showSideFields = false;


		myLocationButton = new TvLocationButton(myApp);
		myLocationButton.setHeight(106 * scale);
		myLocationButton.setMinWidth(450 * scale);
		getTopHud().addChild(myLocationButton);

		HorizontalLayout layout = new HorizontalLayout();
		layout.setGap(16 * scale);
		myTvButtons = new RsFlowContainer(layout);
		getTopHud().addChild(myTvButtons);

		TextureAtlas ca = YoLibrary.getThreadInstance().uiAtlas;

		RsButton button;
		button = new RsButton();
		button.name = "tv-button";
		button.init();
		button.setDefaultIcon(new Sprite(ca.createTexture("landscape")));

		button.setHudReadConflict(getHudReadConflict());
		myTvButtons.addChild(button);
		// When the role is 2 the button is still added and wired to its listener, only hidden.
		if (myApp.getRole() == 2) {
			button.setVisible(false);
		}


		button.onAction.add(onLandscapeButtonAction);

		button = new RsButton();
		button.name = "tv-button";
		button.init();
		button.setDefaultIcon(new Sprite(ca.createTexture("reload")));
		button.setHudReadConflict(getHudReadConflict());
		myTvButtons.addChild(button);
		if (myApp.getRole() == 2) {
			button.setVisible(false);
		}

		button.onAction.add(onUpdateWeatherButtonAction);

		getTopHud().addChild(myTimeIndicatorController.requestView());

		YoStage yostage = this.yostage;
		addChild(yostage);
		yostage.setVisible(true);
		
		DisplayUtil.nest(this, getHud(), true);

		// Selects the top HUD's swipe page, 0 for full HUD and 1 otherwise. The options listener
		// is registered last and removed in doBeforeChildrenDispose.
		int swipeIndex = OptionsUi.isFullHud() ? 0 : 1;
		getTopHud().getSwipeController().setSelectedIndex(swipeIndex);
		Options.geti().onChange.add(onOptionsChange);
	}
	
	@Override
	protected void doBeforeChildrenDispose()
	{
		// myTimeBarController is nulled during disposal, so it acts as the guard that skips this
		// block if doAfterPreload never ran or disposal already happened.
		if (myTimeBarController != null) {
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
	
	@Override
	protected void doLayout()
	{
		boolean isRtl = RsLocale.rtl;
		float scale = stage.getUiManager().dpiScale;
		
		boolean isFullHud = OptionsUi.isFullHud();
		
		
		AppModel model = myApp.getModel();
		// Layout is abandoned with a severe log when the stage is absent or the screen has zero
		// width or height; nothing is positioned in that pass.
		if (yostage == null) {
			D.severe("View, yostage missing");
			return;
		}
		float w = getWidth();
		float h = getHeight();
		if (w == 0 || h == 0) {
			D.severe("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}
		
		// y tracks the bottom of the top section. It starts at the vertical margin and grows by
		// each visible component's height.
		float y = vmargin;

		if (getHud().parent != null && getHud().isVisible()) {
			ForecastPanel forecastPanel = myForecastPanelController.requestView();
			boolean isForecastPanelVisible = OptionsUi.isComponentVisible("forecastPanel");
			forecastPanel.setVisible(isForecastPanelVisible);
			if (isForecastPanelVisible) {
				forecastPanel.setRoundTop(false);
				forecastPanel.setHeight((int) Math.floor(160 * scale));
				forecastPanel.setWidth(w - hmargin * 2);
				forecastPanel.minCellWidth = (float)Math.floor(228 * scale + 20 * scale);
				forecastPanel.validate();
				forecastPanel.setX(hmargin);
				forecastPanel.setY((float) Math.floor(y));
				y += forecastPanel.getHeight();
			}
			
			RsControl timeBar = myTimeBarController.getView();
			boolean isTimeLineVisible = OptionsUi.isComponentVisible("timeBar");
			timeBar.setVisible(isTimeLineVisible);
			// The side margin is applied even when the time bar is hidden, so it is ready when the
			// bar reappears.
			myTimeBarController.getView().sideMargin = hmargin + 40 * scale;
			if (isTimeLineVisible) {
				timeBar.setWidth(w - hmargin * 2);
				timeBar.validate();
				timeBar.setX(hmargin);
				timeBar.setY((float) Math.floor(y));
				y += timeBar.getHeight();
			}

			getTopHud().setSize(w, y);

			getTopHud().setTopHeight(y);
			// Outside full HUD mode, the top HUD target is moved up by its own height plus one
			// scaled pixel, so it rests just off the top. For example, y=300 at scale 2 gives
			// -302; full HUD keeps it at 0.
			float topHudTargetY = !isFullHud ? (float) Math.floor(-y - 1 * scale) : 0;
			setTopHudTargetY(topHudTargetY);

			InspectorFolder momentFolder = myInspectorFolderController.getView();
			// The inspector folder is built lazily on the first layout, from a classic inspector
			// and a temperature indicator over the moment model.
			if (momentFolder == null) {
				ClassicInspector inspector = new ClassicInspector(model.getMomentModel());
				inspector.allowClip = HostModel.ALLOW_CLIP;
				inspector.setInteractive(true);
				TemperatureIndicator temperatureIndicator = new TemperatureIndicator(model.getMomentModel());
				momentFolder = myInspectorFolderController.createView(inspector, temperatureIndicator);
				int i = getTopHud().children.indexOf(myTimeBarContainer);
				getTopHud().addChildAt(momentFolder, i);
			}
			
			if (momentFolder != null) {
				momentFolder.setVisible(true);
			}
			
			float panelWidth = w - hmargin;
			// The temperature indicator is expandable only in full HUD mode while the inspector
			// option is off.
			boolean isTemperatureVisible = isFullHud && !OptionsInspector.isVisible();
			myInspectorFolderController.getTemperatureIndicator().setExpandable(isTemperatureVisible);
			momentFolder.setWidth(w);
			momentFolder.setStageHorizontalMargin(hmargin);
			momentFolder.validate();

			momentFolder.setX(0);
			// The folder starts one vgap below the top section. h1 is its bottom edge.
			momentFolder.setY(vgap + y);

			float leftY = momentFolder.getY();
			float h1 = momentFolder.getHeight() + leftY;

			// The info panel is later kept to the left of this x, one hgap before the folder's
			// inner view.
			float topPanelRightMargin = momentFolder.getView().getX() - hgap;
			float floorY = !isFullHud ? 0 : h1;

			int minFloorHeight = (int) h1;
			
			float x;
			
			float leftX = hmargin;
			// buttonY runs down the left column: location button, time indicator, TV buttons and
			// live button, each separated by vgap.
			float buttonY = (float)Math.floor(vgap + y);

			RsControl locationButton = myLocationButton;
			locationButton.setVisible(true);
			locationButton.validate();
			
			{
				locationButton.setX((float) Math.floor(leftX));
				// The location button's y is given as a target rather than set directly.
				myLocationButton.setTargetY(buttonY);
			}

			buttonY = buttonY + (locationButton.getHeight() + vgap);

			float c = hmargin;
			RsControl timeIndicator = myTimeIndicatorController.requestView();
			if (timeIndicator != null) {
				timeIndicator.setVisible(true);
			}
			timeIndicator.validate();
			timeIndicator.setX((float) Math.floor(c));
			timeIndicator.setY(buttonY);
			
			buttonY += timeIndicator.getHeight();
			
			myTvButtonsVisibleX = hmargin;
			
			RsFlowContainer buttonsContainer = (RsFlowContainer)myTvButtons;
			buttonsContainer.validate();

			// The hidden x is minus the row's width, which puts the row just past the left edge.
			// For example, a 200-wide row with hmargin 48 slides from -200 to 48, and swipe
			// progress 0.5 puts it at -76.
			myTvButtonsHiddenX = -DisplayUtil.hackGetWidth(myTvButtons);
			x = !isFullHud ? myTvButtonsHiddenX : myTvButtonsVisibleX;
			float tvButtonsY = (float)Math.floor(vgap + buttonY);
			myTvButtons.setX((int)x);
			myTvButtons.setY((int)tvButtonsY);
			
			buttonY = tvButtonsY + DisplayUtil.hackGetHeight(myTvButtons);
			
			int liveButtonY = (int)(buttonY + vgap);
			
			leftX = hmargin;

			RsControl lifeButton = myLiveButtonController.getView();
			if (lifeButton == null) {
				lifeButton = myLiveButtonController.createView();
				getTopHud().addChild(lifeButton);
			}
			lifeButton.validate();
			// In left-to-right locales the live button shows at the left margin and hides at minus
			// its width. In right-to-left locales it shows hgap in from the right edge and hides
			// at the screen width.
			if (!isRtl) {
				x = (int) leftX;
			}
			else {
				x = (int)(getWidth() - lifeButton.getWidth() - hgap);
			}
			myLiveButtonController.setVisibleX((int) x);
			if (!isRtl) {
				x = -(int) lifeButton.getWidth();
			}
			else {
				x = (int)getWidth();
			}
			myLiveButtonController.setInvisibleX((int) x);
			lifeButton.setY(liveButtonY);

			// the hud reaches down to whichever is lower, the live button or the tv buttons
			float hudHeight = lifeButton.getHeight() + liveButtonY + vgap;
			if (!(hudHeight > buttonY)) {
				hudHeight = buttonY;
			}

			{
				// The info panel sits 40*scale plus vgap below the top section. It is centred, but
				// shifted left when its right edge would pass topPanelRightMargin. For example,
				// w=1920 and width 600 give x=660, right edge 1260; with a margin of 1200, x
				// becomes 600.
				y = 40 * scale + y;

				RsControl infoPanel = myInfoPanelController.view;
				if (infoPanel != null) {
					if (infoPanel.parent == null) {
						getTopHud().addChild(infoPanel);
					}
					if (infoPanel.isVisible()) {
						infoPanel.validate();
						float c1 = w / 2 - infoPanel.getWidth() / 2;

						if (c1 + infoPanel.getWidth() > topPanelRightMargin) {
							c1 = topPanelRightMargin - infoPanel.getWidth();
						}
						
						infoPanel.setX(c1);
						infoPanel.setY((float)Math.floor(vgap + y));
						
						y = infoPanel.getY() + infoPanel.getHeight();
					}
				}
				
				// The debug view is stacked at x=0 under whatever ended last, the info panel or
				// the top section. Neither of them enters hudHeight.
				RsControl debugView = myDebugPanelController.getView();
				if (debugView != null && debugView.isVisible()) {
					debugView.setX(0);
					debugView.setY(y);
					
					y += debugView.getHeight() + vgap;
				}
			}

			getHud().setSize(w, hudHeight);
		}

		RsControl copyrightBar = myCopyrightBar;
		float copyrightHeight = 0;
		boolean isCopyrightBarVisible = !OptionsDebug.isCopyrightBarHidden() && !D.SCREEN_SHOOTING;
		if (isCopyrightBarVisible && copyrightBar == null) {
			myCopyrightBar = new CopyrightBar(model.getLocation());
			copyrightBar = myCopyrightBar;
			copyrightBar.setHeight(64 * scale);
			myCopyrightBar.setBackgroundVisible(true);
			addChild(copyrightBar);
		}
		if (copyrightBar != null) {
			copyrightBar.setVisible(isCopyrightBarVisible);
		}
		
		if (isCopyrightBarVisible) {
				copyrightBar.setWidth(w);
				copyrightBar.validate();
				copyrightBar.setX(0);
				copyrightBar.setY(getHeight() - copyrightBar.getHeight());
				myCopyrightBar.setStageHorizontalMargin(hmargin);
				copyrightHeight = copyrightBar.getHeight() + 0;
		}

		EventBox eventBox = this.myEventBox;
		if (eventBox == null) {
			eventBox = new EventBox(stage, YoLibrary.getThreadInstance().uiAtlas, model.getMomentModel());
			this.myEventBox = eventBox;
			addChild(eventBox);
		}
		
		if (eventBox != null) {
			eventBox.setVisible(true);
		}

		eventBox.validate();
		eventBox.setX(hmargin);
		eventBox.setY(0 + getHeight() - copyrightHeight - eventBox.getHeight() - myOverscanMargins.y);
		
		YoStage yostage = this.yostage;
		yostage.getStageModel().getSkyModel().setTopY(200 * scale);
		
		// The stage covers the full width and one pixel less than the screen height.
		int stageHeightFix = (int) (getHeight() - 1);
		yostage.setBounds(0, 0, w, stageHeightFix);
	}
	
	@Override
	protected void doSetUiEnabled(boolean isEnabled)
	{
		// apply() runs first. The folder may still be null before the first layout, while the
		// forecast panel and time bar are requested and always toggled.
		apply();

		InspectorFolder momentFolder = myInspectorFolderController.getView();
		if (momentFolder != null) {
			momentFolder.setInteractive(isEnabled);
		}
		
		myForecastPanelController.requestView().setInteractive(isEnabled);
		myTimeBarController.requestView().setInteractive(isEnabled);
	}

	@Override
	public void hudSwipeProgress(float p)
	{
		super.hudSwipeProgress(p);
		// p runs from hidden (0) to visible (1); linear interpolation between the two x values
		// doLayout stored.
		myTvButtons.setX(myTvButtonsHiddenX + (myTvButtonsVisibleX - myTvButtonsHiddenX) * p);
	}

	public TvLocationButton getLocationButton()
	{
		return myLocationButton;
	}
}
