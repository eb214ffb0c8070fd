package yo.app.view.tablet;

import rs.lib.D;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;

import yo.app.App;
import yo.app.model.AppModel;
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
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsInspector;
import yo.host.model.options.OptionsUi;
import yo.lib.YoLibrary;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class AppTabletScreen extends AppScreen {

	public AppTabletScreen(App app) {
		super(app);
	}

	/**
	 * The time bar container goes into the top HUD first so doLayout can later insert the lazily
	 * built inspector at its index, ahead of it and the views added after it in the child list.
	 */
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
		
		myTimeBarContainer = new DisplayObjectContainer();
		this.getTopHud().addChild(this.myTimeBarContainer);
		this.getTopHud().addChild(myHeaderController.requestView());
		this.getTopHud().addChild(myForecastPanelController.requestView());
		this.getTopHud().addChild(myTimeBarController.requestView());
		this.getTopHud().addChild(myTimeIndicatorController.requestView());
		
		this.addChild(this.yostage);
		this.yostage.setVisible(true);

		DisplayUtil.nest(this, this.getHud(), true);

		// Full-HUD mode opens on swipe tab 0, otherwise tab 1.
		int defaultTabIndex = OptionsUi.isFullHud() ? 0 : 1;
		this.getTopHud().getSwipeController().setSelectedIndex(defaultTabIndex);

		// Paired with the removal in doBeforeChildrenDispose, so the options singleton does not
		// keep invoking a disposed screen.
		Options.geti().onChange.add(this.onOptionsChange);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// myTimeBarController doubles as a marker that doAfterPreload ran; every controller is
		// created there together, so when it is null only the base disposal runs.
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

        	Options.geti().onChange.remove(this.onOptionsChange);
		}

		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doSetUiEnabled(boolean v) {
	}

	/**
	 * Bails out with a logged error when yostage is missing or the screen has zero width or
	 * height, leaving every view where it was.
	 */
	@Override
	protected void doLayout() {
		boolean isRtl = RsLocale.rtl;
		float dpiScale = this.stage.getUiManager().dpiScale;
		AppModel model = myApp.getModel();
		boolean isFullHud = OptionsUi.isFullHud();
		
		if (this.yostage == null) {
			D.severe("View, yostage missing");
			return;
		}
		float w = this.getWidth();
		float h = this.getHeight();
		if (w == 0 || h == 0) {
			D.severe("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}

		float top = 0;
		float topHudHeight = 0;
		// Gaps scale with density: at dpiScale 1.5 both are 6 px.
		verticalGap = 4 * dpiScale;
		horizontalGap = 4 * dpiScale;
		
		if (myDialogGlass.parent != null) {
			myDialogGlass.setWidth(this.getWidth());
			myDialogGlass.setHeight(this.getHeight());
		}
		
		if ((this.getHud().parent != null) && this.getHud().isVisible()) {
			RsControl headerView = this.myHeaderController.requestView();
			boolean isHeaderVisible = OptionsUi.isComponentVisible("header");
			if (headerView != null) headerView.setVisible(isHeaderVisible);
			if (isHeaderVisible) {
				float y = top;
				headerView.setX(0);
				headerView.setY((float)Math.floor(y));
				// Header height is 128 dp floored to whole pixels, so dpiScale 1.5 gives 192 and
				// the forecast panel then starts at y 192.
				headerView.setSize(w, (float)Math.floor(128 * dpiScale));
				top += headerView.getHeight();
			}

			RsControl forecastPanelView = this.myForecastPanelController.requestView();
			boolean isForecastVisible = OptionsUi.isComponentVisible("forecastPanel");
			if (forecastPanelView != null) forecastPanelView.setVisible(isForecastVisible);
			if (isForecastVisible) {
				this.myForecastPanelController.getView().setRoundTop(this.stage.isPortraitOrientation());
				float y = top;
				forecastPanelView.setWidth(w);
				// validate() after setWidth makes getHeight() reflect the new width before it is
				// added to top.
				forecastPanelView.validate();
				forecastPanelView.setX(0);
				forecastPanelView.setY((float)Math.floor(y));
				top += forecastPanelView.getHeight();
			}

			RsControl timeBarView = this.myTimeBarController.requestView();
			boolean isTimeBarVisible = OptionsUi.isComponentVisible("timeBar");
			if (timeBarView != null) timeBarView.setVisible(isTimeBarVisible);
			if (isTimeBarVisible) {
				float y = top;
				timeBarView.setWidth(w);
				timeBarView.validate();
				timeBarView.setX(0);
				timeBarView.setY((float)Math.floor(y));
				top += timeBarView.getHeight();
			}
			// topHudHeight keeps the stacked height of the visible header, forecast panel and time
			// bar for the time indicator and refresh switch below.
			this.getTopHud().setSize(w, top);
			this.getTopHud().setTopHeight(top);
			
			top = topHudHeight = top;
			float x = w - horizontalGap;
			
			InspectorFolder inspector = this.myInspectorFolderController.getView();
			if (inspector == null) {
				ClassicInspector inspectorView = new ClassicInspector(model.getMomentModel());
				inspectorView.allowClip = HostModel.ALLOW_CLIP;
				inspectorView.setInteractive(true);
				TemperatureIndicator temperatureIndicatorView = new TemperatureIndicator(model.getMomentModel());
				inspector = this.myInspectorFolderController.createView(inspectorView, temperatureIndicatorView);
				int i = this.getTopHud().children.indexOf(this.myTimeBarContainer);
				this.getTopHud().addChildAt(inspector, i);
			}
			if (this.myWasResized) {
				inspector.wasRotated();
			}
			if (inspector != null) {
				inspector.setVisible(true);
			}
			
			// The temperature indicator is expandable only in full-HUD mode while the inspector
			// option is off.
			boolean isTemperatureIndicatorExpandable = isFullHud && !OptionsInspector.isVisible();
			this.myInspectorFolderController.getTemperatureIndicator().setExpandable(isTemperatureIndicatorExpandable);
			
			inspector.setWidth(w);
			inspector.setStageHorizontalMargin((int)horizontalGap);
			inspector.validate();
			inspector.setX(0);
			inspector.setY(top + verticalGap);
			top = inspector.getY();
			float inspectorBottom = top + inspector.getHeight();
			float inspectorLeft = inspector.getView().getX() - horizontalGap;
			float left = 0;
			// Live button top, placed below the time indicator unless RTL
			int right = (int)(inspectorBottom);

			// In compact mode the inspector is not counted, so top restarts at 0 and only the time
			// indicator, live button and info panel push it down.
			if (!isFullHud) {
				top = 0;
			} else {
				top = inspectorBottom;
			}
			float timeIndicatorX = horizontalGap;
			float timeIndicatorY = topHudHeight;

			RsControl timeIndicatorView = this.myTimeIndicatorController.requestView();
			if (timeIndicatorView != null) {
				timeIndicatorView.setVisible(true);
			}
			timeIndicatorView.validate();
			timeIndicatorView.setX((int)timeIndicatorX);
			timeIndicatorY = (int)(timeIndicatorY + verticalGap);
			timeIndicatorView.setY(timeIndicatorY);
			float timeIndicatorBottom = timeIndicatorY + timeIndicatorView.getHeight();
			if (!isRtl) {
				right = (int)(timeIndicatorBottom + verticalGap);
			}

			// top takes whichever bottom edge lies further down.
			if (timeIndicatorBottom > top) {
				top = timeIndicatorBottom;
			}
			
			RsControl refreshSwitchById = this.myRefreshSwitchController.requestView();
			if (refreshSwitchById.parent == null) {
				this.getTopHud().addChild(refreshSwitchById);
			}

			// Defaults to the screen centre; when the inspector view's bottom plus a gap lies
			// below the top HUD, the switch is centred between the time indicator's right edge
			// plus a gap and the inspector view's left edge minus a gap, e.g. indicator x 6 width
			// 100, inspector x 500, gap 6 gives (112 + 494) / 2 = 303.
			float refreshSwitchX = w / 2f;
			if (topHudHeight < (inspector.getView().getY() + inspector.getView().getHeight() + verticalGap)) {
				refreshSwitchX = myTimeIndicatorController.getView().getX() + myTimeIndicatorController.getView().getWidth() + horizontalGap;
				refreshSwitchX = (refreshSwitchX + inspector.getView().getX() - horizontalGap) / 2f;
			}

			this.myRefreshSwitchController.setBaseLocation((int)refreshSwitchX, (int)topHudHeight);
			
			x = (float)Math.floor(horizontalGap);
			float y = right;
			
			RsControl liveButtonById = myLiveButtonController.getView();
			if (liveButtonById == null) {
				liveButtonById = myLiveButtonController.createView();
				this.getTopHud().addChild(liveButtonById);
			}
			
			liveButtonById.validate();
			// Positions mirror for RTL: the button rests at the right margin and hides past the
			// right edge, otherwise it rests at the left gap and hides at minus its width.
			this.myLiveButtonController.setVisibleX(isRtl ? (int)(this.getWidth() - liveButtonById.getWidth() - horizontalGap) : (int)x);
			this.myLiveButtonController.setInvisibleX(isRtl ? (int)this.getWidth() : -(int)liveButtonById.getWidth());
			
			liveButtonById.setY(y);
			float liveButtonBottom = y + liveButtonById.getHeight();
			left = liveButtonBottom + verticalGap;
			if (left > top) {
				top = left;
			}

			float bottom = top;
			RsControl infoPanelView = this.myInfoPanelController.view;
			if (infoPanelView != null) {
				// On first attach the info panel is parked just off the left edge; only a visible
				// panel is centred below top and extends it.
				if (infoPanelView.parent == null) {
					this.getTopHud().addChild(infoPanelView);
					infoPanelView.validate();
					infoPanelView.setX(-infoPanelView.getWidth());
				}
				if (infoPanelView.isVisible()) {
					y = top;
					infoPanelView.validate();
					infoPanelView.setX((int)(w / 2 - infoPanelView.getWidth() / 2));
					infoPanelView.setY((int)(y + verticalGap));
					y = infoPanelView.getY();
					y = y + infoPanelView.getHeight();
					// bottom tracks the info panel's bottom so the debug panel stacks directly
					// beneath it.
					bottom = y;
					if (y > top) {
						top = y;
					}
				}
			}

			RsControl debugPanelView = myDebugPanelController.getView();
			if (debugPanelView != null && debugPanelView.isVisible()) {
				debugPanelView.setX(0);
				debugPanelView.setY(bottom);
				bottom += debugPanelView.getHeight() + verticalGap;
			}

			// The HUD height excludes the debug panel, but top moves below it so the alarm prompt
			// clears both.
			this.getHud().setSize(w, top);
			top = bottom;
		}

		// The bar is skipped in immersive mode, when hidden by debug options, and while screen
		// shooting; it is created once at 64 dp and afterwards only toggled, so y ends as its
		// height or 0.
		boolean isCopyrightBarNeeded = !OptionsGeneral.isImmersiveModeEnabled() && !OptionsDebug.isCopyrightBarHidden() && !D.SCREEN_SHOOTING;
		float y = 0;
		
		// If in screenshooting mode - no CopyrightBar
		RsControl copyrightBarControl = this.myCopyrightBar;
		if (isCopyrightBarNeeded && copyrightBarControl == null) {
			this.myCopyrightBar = new CopyrightBar(model.getLocation());
			copyrightBarControl = this.myCopyrightBar;
			copyrightBarControl.setHeight(64 * dpiScale);
			this.myCopyrightBar.setBackgroundVisible(true);
			this.addChild(copyrightBarControl);
		}

		if (copyrightBarControl != null) {
			copyrightBarControl.setVisible(isCopyrightBarNeeded);
		}
		
		if (isCopyrightBarNeeded) {
			copyrightBarControl.setWidth(w);
			copyrightBarControl.validate();
			copyrightBarControl.setX(0);
			copyrightBarControl.setY(this.getHeight() - copyrightBarControl.getHeight());
			y = copyrightBarControl.getHeight();
			y = 0 + y;
		}
		
		// Alarm prompt
		RsControl alarmPromptView = this.myAlarmPromptController.getView();
		if (alarmPromptView != null) {
			if (alarmPromptView.isVisible()) {
				if (alarmPromptView.parent == null) {
					this.getHud().addChild(alarmPromptView);
				}
				if (alarmPromptView.isVisible()) {
					alarmPromptView.validate();
					float x = (int)(w / 2 - alarmPromptView.getWidth() / 2);
					float promptY = h - y - top - alarmPromptView.getHeight();
					promptY = top + promptY * 1 / 4;
					if (promptY <= verticalGap + top) {
						promptY = verticalGap + top;
					}
					alarmPromptView.setX(x);
					alarmPromptView.setY((int)promptY);
					promptY = alarmPromptView.getY() + alarmPromptView.getHeight();
				}
			}
			else if (alarmPromptView.parent != null) {
				alarmPromptView.parent.removeChild(alarmPromptView);
			}
		}

		EventBox eventBox = this.myEventBox;
		if (eventBox == null) {
			eventBox = new EventBox(stage, YoLibrary.getThreadInstance().uiAtlas, model.getMomentModel());
			this.myEventBox = eventBox;
			this.addChild(eventBox);
		}
		if (eventBox != null) {
			eventBox.setVisible(true);
		}
		// Showing right above CopyrightBar
		eventBox.validate();
		eventBox.setX(0);
		eventBox.setY(0 + this.getHeight() - y - eventBox.getHeight());
		// The sky top is fixed at 200 dp and the stage always spans the full width and height.
		this.yostage.getStageModel().getSkyModel().setTopY(200 * dpiScale);
		int stageHeight = (int)(this.getHeight() - 0);
		this.yostage.setBounds(0, 0, w, stageHeight);
	}

	/**
	 * Each options change schedules invalidate() on the thread controller instead of running it
	 * inside the options event, so layout reruns with the new settings.
	 */
	private EventListener onOptionsChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					invalidate();
				}
				
			});
		}
		
	};
}
