/*
 * Shows a fading status panel for a location's weather. It listens to the moment model and to
 * every weather load task the location launches, and each such event runs update(), which
 * recomputes the label text, the reload button, the station details button and the panel's target
 * alpha. When a load finishes, the notification timer is restarted, and while it runs the
 * update-time label stays shown; a forced load gets the longer delay. Touches toggle a pressed
 * state that drives the skin, and a release over the panel dispatches onAction. Listeners are
 * attached in the constructor and doStageAdded and removed in doDispose and doStageRemoved.
 */
package yo.lib.ui.weather;

import java.util.List;

import rs.lib.D;
import rs.lib.controls.IPressable;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherStatePanel extends RsSkinnedContainer {
	private RsFlowContainer myHorizontalContainer;
	private RsButton myLabelButton;
	private RsButton myReloadButton;
	private MomentModel myMomentModel;
	private Timer myNotificationTimer;
	/**
	 * Delays given to the notification timer when a load finishes: 3000 after a forced reload,
	 * 1000 otherwise.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;
	private static final long NOTIFICATION_DELAY = 1000;
	private EventListener onReloadAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Reload button handler; the button is visible only after an error once no load task
			// remains.
			myMomentModel.location.weather.reload(true);
		}
	};
	
	private EventListener onMomentModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)e).delta;
			// Ignores model changes that touch neither weather nor everything, so unrelated moment
			// changes don't re-layout the panel.
			if (delta.all || delta.weather) update();
		}
	};
	
	/**
	 * Each new load task gets start, finish and progress listeners, so the panel follows whichever
	 * task the location is running now.
	 */
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			task.onStartSignal.add(onWeatherTaskStart);
			task.onFinishSignal.add(onWeatherTaskFinish);
			task.onProgressSignal.add(onWeatherTaskProgress);
			update();
		}
	};
	
	private EventListener onWeatherTaskStart = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			update();
		}
	};
	private EventListener onWeatherTaskFinish = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Assumes every finishing load task is a CompositeTask; any other task type makes this
			// cast throw.
			CompositeTask task = (CompositeTask) ((TaskEvent) event)
					.getTask();
			boolean manual = isForcedWeatherUpdate(task);
			myWasManualUpdate = manual;
			long delay = manual ? MANUAL_UPDATE_NOTIFICATION_DELAY
					: NOTIFICATION_DELAY;
			// Reset then start restarts the timer, so a second finish during the visible period
			// extends it instead of letting it lapse.
			myNotificationTimer.setDelay(delay);
			myNotificationTimer.reset();
			myNotificationTimer.start();
			update();
			
		}
		
	};
	private EventListener onWeatherTaskProgress = new EventListener() {

		@Override
		public void onEvent(Event event) {
		}
	};

	private RsButton myDetailsButton;
	private EventListener tickNotification = new EventListener() {

		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private Sprite myPencilIcon;
	
	public Signal onAction = new Signal();
	public boolean showWeatherExpiredWarning = true;
	
	public WeatherStatePanel(MomentModel model)
	{
		// The root stacks vertically: the horizontal row of label and reload button, and later the
		// details button added in doInit.
		super(new RsFlowContainer(createRootLayout()));

		myMomentModel = model;
		this.name = "weatherStatePanel";
		HorizontalLayout hl = new HorizontalLayout();
		hl.setVerticalAlign(2);
		myHorizontalContainer = new RsFlowContainer(hl);
		// Invisible children are skipped so the hidden reload button takes no space in the row.
		myHorizontalContainer.setSkipInvisible(true);
		this.getContent().addChild(myHorizontalContainer);
		
		{
			RsButton b = new RsButton();
			b.touchTransparent = true;
			b.name = "yo-transparent-button";
			b.setAlphaSchemeId("alpha");
			b.setColorSchemeId("color");
			b.init();
			// Placeholder text; update() replaces it before the panel becomes visible.
			b.requestLabel().setText("Test...");
			// Non-interactive so touches on the label reach the panel's own motion handler.
			b.setInteractive(false);
			myLabelButton = b;
			myHorizontalContainer.addChild(myLabelButton);
			myLabelButton.validate();
		}
		
		{
			RsButton b = new RsButton();
			b.touchTransparent = true;
			b.setAlphaSchemeId("alpha");
			b.setColorSchemeId("color");
			myReloadButton = b;
			myReloadButton.name = "yo-transparent-button";
			myReloadButton.onAction.add(onReloadAction);
			myHorizontalContainer.addChild(myReloadButton);
		}

		myMomentModel.onChange.add(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
		
		// A task already running at construction gets finish and progress listeners but no start
		// listener.
		Task task = myMomentModel.location.weather.getWeatherLoadTask();
		if (task !=null) {
			task.onFinishSignal.add(onWeatherTaskFinish);
			task.onProgressSignal.add(onWeatherTaskProgress);
		}
		
		myNotificationTimer = new Timer(1000, 1);
		// Starts hidden and fully transparent; update() shows it and sets the alpha target.
		this.setVisible(false);
		this.setAlpha(0);
	}

	private static VerticalLayout createRootLayout() {
		VerticalLayout l = new VerticalLayout();
		l.setHorizontalAlign(5);
		return l;
	}
	
	@Override
	public void doDispose()
	{
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
		// Only the current load task is unhooked; listeners on earlier tasks are not removed here.
		Task task = myMomentModel.location.weather.getWeatherLoadTask();
		if (task != null) {
			task.onStartSignal.remove(onWeatherTaskStart);
			task.onFinishSignal.remove(onWeatherTaskFinish);
			task.onProgressSignal.remove(onWeatherTaskProgress);
		}
		myNotificationTimer.stop();
		// The timer is nulled, so no update() may run after dispose.
		myNotificationTimer = null;
		super.doDispose();
	}
	
	@Override
	protected void doInit()
	{
		// Needs the stage, so the details button exists only after init; until then update() skips
		// it because myDetailsButton is null.
		UiManager um = this.stage.getUiManager();
		RsButton b = new RsButton();
		b.name = "yo-transparent-button";
		b.touchTransparent = true;
		b.setAlphaSchemeId("alpha");
		b.setColorSchemeId("color");
		b.init();
		b.setPaddingTop(0);
		b.setMinHeight(0);
		b.requestLabel().setStyle(um.theme.getSmallFontStyle());
		b.setInteractive(false);
		
		myPencilIcon = YoLibrary.getThreadInstance().uiAtlas.createImage("pencil");
		myPencilIcon.setScaleX(0.8f);
		myPencilIcon.setScaleY(0.8f);
		
		b.setIconAlign(RsButton.ICON_ALIGN_RIGHT);
		myDetailsButton = b;
		b.setVisible(false);
		// The pencil icon appears only when the panel is editable; setEditable keeps it in step
		// later.
		b.setDefaultIcon(myIsEditable ? myPencilIcon : null);
		b.validate();
		getContent().addChild(b);
	}

	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		float scale = this.stage.getUiManager().dpiScale;
		((HorizontalLayout)this.myHorizontalContainer.getLayout()).setGap(20 * scale);
		// Timer ticks drive update() only while the panel is on stage.
		myNotificationTimer.onTick.add(tickNotification);
		this.onMotion.add(handleMotion);
		D.p("/////WeatherStatePanel.doStageAdded(), myIsPressed=" + myIsPressed);
	}

	@Override
	protected void doStageRemoved()
	{
		myNotificationTimer.onTick.remove(tickNotification);
		super.doStageRemoved();
		this.onMotion.remove(handleMotion);
	}
	
	/**
	 * Returns true if any leaf load request is forced. ThreadSwitchTask wrappers are unwrapped,
	 * nested composites are searched recursively, and any other child is cast to WeatherLoadTask,
	 * so an unexpected type throws. An empty composite gives false. Example: children
	 * [switch(load, force=false), composite[load, force=true]] gives true through the recursion.
	 */
	private boolean isForcedWeatherUpdate(CompositeTask task)
	{
		List<Task> container = task.getChildren();
		int len = container.size();
		
		boolean forced = false;
		for(int i = 0; i < len; i++)
		{
			Task t = container.get(i);
			if (t instanceof ThreadSwitchTask) {
				t = ((ThreadSwitchTask) t).getTarget();
			}

			if (t instanceof CompositeTask) {
				if (isForcedWeatherUpdate((CompositeTask)t)) forced = true;
			}
			else
			{
				WeatherLoadTask wt = (WeatherLoadTask)t;
				if (wt.getRequest().getForceUpdate()) forced = true;
			}
		}
		return forced;
	}
	
	public void update()
	{
		Task task = myMomentModel.location.weather.getWeatherLoadTask();
		Weather weather = myMomentModel.weather;
		boolean error = weather.getError() != null;
		// A task that exists but has finished still counts as not finished loading here, so the
		// reload button stays hidden until the location drops the task.
		boolean loadFinished = task == null;
		myReloadButton.setVisible(error && loadFinished);
		
		myHorizontalContainer.invalidateAll();
		boolean updating = task != null && !task.isFinished();
		boolean visible;
		D.p("WeatherStatePanel.update(), updating=" + updating + ", notificationTimer.isRunning=" + myNotificationTimer.isRunning() + ", myIsPressed=" + myIsPressed);
		
		// Priority of states: loading, then error, then expired weather (if warnings are enabled),
		// then the running notification timer, and finally, in debug builds only, the pressed
		// state.
		if (updating)
		{
			visible = true;
			myLabelButton.getLabel().setText(RsLocale.get("Updating weather") + "...");
			myLabelButton.setDefaultIcon(null);
		}
		else if (weather.getError() != null) {
			visible = true;
			myLabelButton.getLabel().setText(RsLocale.get("Update error"));
		}
		else
		{
			if (weather.isExpired() && showWeatherExpiredWarning) {
				visible = true;
				myLabelButton.getLabel().setText(RsLocale.get("Weather expired") + "\n" + WeatherUtil.formatUpdateTime(weather));
			}
			else
			{
				
				visible = myNotificationTimer.isRunning();
				if (visible)
				{
					myLabelButton.getLabel().setText(WeatherUtil.formatUpdateTime(weather));
				}
				else
				{
					
					// In debug builds, holding a press keeps the panel visible, because
					// reflectPress calls update().
					if (D.debug) visible = myIsPressed;
				}
			}
		}
		
		if (myDetailsButton != null)
		{
			LocationInfo info = myMomentModel.location.getInfo();
			StationInfo station = info.getStationInfo();
			// Station info comes from the location, falling back to the server's info; details
			// show only for "current" weather while not loading.
			if (station == null) station = info.getServerInfo().getStationInfo();
			boolean enableDetails = !updating && RsUtil.equal(weather.getSource(), "current") && station != null;
			// The layout is invalidated only when visibility actually flips, because the vertical
			// root must resize for the extra row.
			if (myDetailsButton.isVisible() != enableDetails)
			{
				myDetailsButton.setVisible(enableDetails);
				this.getContent().invalidate();
				this.invalidate();
			}
			
			if (enableDetails) {
				String label = station.getCleanId() + " - " + station.getName();
				if (!station.isPws()) {
					// Non-PWS stations get the localized "Airport" prefix, e.g. "Airport " + id +
					// " - " + name.
					label = RsLocale.get("Airport") + " " + label;
				}
				myDetailsButton.requestLabel().setText(label);
				myDetailsButton.invalidate();
				this.invalidate();
			}
		}
		
		D.p("WeatherStatePanel.update(), visible=" + visible + ", myIsPressed=" + myIsPressed);
		if (visible && !isVisible())
		{
			// Alpha is reset to 0 before showing, so a hidden panel always starts transparent;
			// hiding only sets target alpha 0 and leaves it visible.
			this.setAlpha(0);
			this.setVisible(true);
		}
		
		float targetAlpha = visible ? 1 : 0;
		D.p("targetAlpha=" + targetAlpha);
		this.setTargetAlpha(targetAlpha);
		
		this.invalidate();
		myLabelButton.invalidate();
		myHorizontalContainer.invalidate();
		
		// Validating here applies the new text and visibility to the layout immediately.
		this.validate();

	}

	public RsButton getReloadButton() {
		return myReloadButton;
	}

	private boolean myIsEditable = false;
	private boolean myWasManualUpdate = false;
	private EventListener handleMotion = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			RsMotionEvent me = (RsMotionEvent)event;
			me.transparent = true;
			
			if (me.isDown())
			{
				onTouchBegan(me);
			}
			else if (me.isMove()) {
				onTouchMove(me);
			}
			else if (me.isUp()) {
				onTouchEnd(me);
			}
		}
	};

	
	private void onTouchBegan(RsMotionEvent e)
	{
		D.p("/////WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		// A touch already consumed by a child does not press the panel.
		if (e.consumed) return;
		this.setPressed(true);
	}
	
	private void onTouchMove(RsMotionEvent e)
	{
		this.reflectPress();
	}
	
	private void onTouchEnd(RsMotionEvent e)
	{
		D.p("/////WeatherStatePanel.onTouchEnd()");
		// onAction fires only when the press began here, the pointer is still over the panel, and
		// the release was not consumed; the press is cleared in every case.
		if (myIsPressed && this.isHit() && !e.consumed)
		{
			this.onAction.dispatch(null);
		}
		this.setPressed(false);
	}
	
	@Override
	public void setPressed(boolean b)
	{
		D.p("/////WeatherStatePanel.setPressed(), b=" + b);
		// Acts only on a change, avoiding repeated skin updates and update() calls.
		if (myIsPressed != b)
		{
			myIsPressed = b;
			reflectPress();
		}
	}
	
	public void cancelPress()
	{
		D.p("/////WeatherStatePanel.cancelPress()");
		this.setPressed(false);
	}
	
	private void reflectPress()
	{
		// The skin looks pressed only while the pointer is still over the panel, so sliding off a
		// press releases the visual state.
		boolean pressed = myIsPressed && this.isHit();
		if (mySkin instanceof IPressable)
		{
			((IPressable)mySkin).setPressed(pressed);
		}
		this.update();
	}
	
	public void setEditable(boolean v)
	{
		if (myIsEditable != v)
		{
			myIsEditable = v;
			// Editable panels take touches; before doInit only the flag is stored, and doInit
			// reads it for the pencil icon.
			this.setInteractive(v);
			if (myDetailsButton != null)
			{
				myDetailsButton.setDefaultIcon(v ? myPencilIcon : null);
			}
		}
	}
}
