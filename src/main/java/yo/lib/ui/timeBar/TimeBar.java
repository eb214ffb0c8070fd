/*
 * A horizontal 24-hour bar control that stacks weather, temperature and time layers with a cursor
 * on top, and lets the user move the shown moment by horizontal drag, tap, or D-pad left/right
 * keys. Touch x positions map linearly onto the moment's date across the width minus both side
 * margins, mirrored for RTL, and any target not after the current local time switches the moment
 * to live instead. Attaching to a stage registers the scheme, date-change, moment and debug GMT
 * listeners, and detaching removes them. The key listener is attached only while focus lies within
 * this control. Layout positions the layers and shows a limited-forecast button once the moment's
 * day is far enough from today.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import android.view.KeyEvent;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends RsControl {
	/**
	 * One D-pad press moves 30 minutes; each auto-repeat step of a held key moves one hour.
	 */
	private static final long KEY_PRESS_DELTA_MS = 1800000;
	private static final long KEY_SCROLL_DELTA_MS = 3600000;
	/**
	 * Local "now" captured at touch start; drag and tap targets at or before it make the moment go
	 * live.
	 */
	private Date myCurrentTime;
	private Location myLocation;
	private DateChangeMonitor myDateChangeMonitor;
	private Moment myMoment;
	private MomentModel myMomentModel;
	private Timer myLiveMinuteTimer;
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myContent;
	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeBarCursor myCursor;
	private float myLight = -1;
	private RsButton myLimitedButton;

	private boolean myIsDragged = false;
	private boolean myIsVerticalDragged = false;
	/**
	 * -1 means no limit; otherwise layout compares the day delta against this count to show the
	 * limited-forecast button.
	 */
	private int myLimitedDayCount = -1;
	private DisplayObject mySkin;
	/**
	 * Records whether onKey is registered on the stage, so it is added and removed exactly once
	 * per focus change.
	 */
	private boolean myIsFocusKeyListened = false;
	private Point myDragStartPoint;
	/**
	 * Local time in ms under the gesture's start point; moves and taps offset from it.
	 */
	private long myDragStartLocalMs;
	/**
	 * Inset on both sides; the day spans getWidth() - 2 * sideMargin pixels.
	 */
	public float sideMargin = 50;
	public Signal onDragFinish;
	public float gap = 8;

	public TimeBar(Location location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();
		
		setInteractive(true);
		setFocusable(true);

		// Fires every minute; it is started or stopped by validateMinuteTimer, which only the
		// constructor calls.
		myLiveMinuteTimer = new Timer(60000);
		myLiveMinuteTimer.onTick.add(onMinuteTick);

		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);
		addChild(myContentContainer);

		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);

		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);

		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);

		// Added last so the cursor draws above all three layers.
		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);

		startTouchListening();
		
		validateMinuteTimer();

		onDragFinish = new Signal();
	}

	@Override
	protected void doDispose() {
		// Only the timer and touch listener are released here; stage-bound listeners are removed
		// in doStageRemoved.
		myLiveMinuteTimer.onTick.remove(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;

		stopTouchListening();

		myMoment = null;
		myLocation = null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		UiManager ui = stage.getUiManager();
		ui.onSchemeChange.add(onSchemeChange);

		// The monitor lives only while attached: it is created here and disposed on stage removal.
		myDateChangeMonitor = new DateChangeMonitor(myMoment);
		myDateChangeMonitor.onChange.add(onDateChange);
		myMoment.onChange.add(onMomentChange);
		if (D.debug) TimeUtil.onDebugGmtChange.add(onDebugGmtChange);
		
		// Needs a stage, so a focus that arrived before attachment is picked up here.
		updateFocusKeyListener();
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		UiManager ui = stage.getUiManager();
		ui.onSchemeChange.remove(onSchemeChange);

		// Resetting the flag lets updateFocusKeyListener register again after a later stage add.
		if (myIsFocusKeyListened) {
			stage.onKey.remove(onKey);
			myIsFocusKeyListened = false;
		}

		myDateChangeMonitor.onChange.remove(onDateChange);
		myDateChangeMonitor.dispose();
		myDateChangeMonitor = null;
		myMoment.onChange.remove(onMomentChange);
		if (D.debug) TimeUtil.onDebugGmtChange.remove(onDebugGmtChange);

		super.doStageRemoved();
	}
	
	private EventListener onMotionSignal = new EventListener () {
		public void onEvent (Event e) {
			RsMotionEvent me = (RsMotionEvent)e;
			// Until a horizontal drag is recognized, each event is flagged transparent; during a
			// drag it is not.
			if (!myIsDragged) {
				me.transparent = true;
			}
			if (me.isDown()) {
				onTouchBegan(me);
			}
			else if (me.isMove()) {
				onMove(me);
			}
			else if (me.isUp()) {
				onTouchEnd(me);
			}
		}
	};

	
	public void startTouchListening() {
		onMotion.add(onMotionSignal);
	}

	public void stopTouchListening() {
		onMotion.remove(onMotionSignal);
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		float dpi = stage.getUiManager().dpiScale;
		// Everything is placed only when size or all state is invalid; other invalidations skip
		// placement.
		if (myIsAllInvalid || myIsSizeInvalid) {
			if (mySkin != null) DisplayUtil.hackSetSize(mySkin, getWidth(), getHeight());
			float topMargin = 4 * dpi;
			if (DeviceProfile.isTablet) {
			}
			// Weather sits at the top, inset by the side margins, 4 dp down.
			myWeatherLayer.setWidth(getWidth() - sideMargin * 2);
			myWeatherLayer.validate();
			myWeatherLayer.setX((float)Math.floor(sideMargin));
			myWeatherLayer.setY((float)Math.floor(topMargin));

			topMargin += myWeatherLayer.getHeight();

			myTimeLayer.setWidth(getWidth());
			myTimeLayer.validate();
			myTimeLayer.setX(0);
			myTimeLayer.setY((float)Math.floor(this.getHeight() - myTimeLayer.getHeight()));

			myTemperatureLayer.setWidth(getWidth());
			myTemperatureLayer.apply();
			myTemperatureLayer.setX(0);
			// Temperature sits just above the time layer, overlapping it by 4 dp.
			myTemperatureLayer.setY((float)Math.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + 4 * dpi));

			Date localTime = myMoment.requestLocalTime();
			Date currentLocalTime = TimeUtil.createLocalTime(myMoment.getTimeZone());
			// Example: with a limit of 3 days, a day delta of 3 shows the button and a delta of 2
			// hides it.
			boolean isForecastLimited = (myLimitedDayCount != -1 && TimeUtil.getDayDelta(localTime, currentLocalTime) >= myLimitedDayCount);

			if (isForecastLimited) {
				// The button is created lazily once and then only shown or hidden.
				if (myLimitedButton == null) {
					myLimitedButton = createLimitedButton();
					addChild(myLimitedButton);
				}
				myLimitedButton.validate();
				myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
				// Centered vertically between the bar's top and the temperature layer's bottom.
				myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
			}
			
			if (myLimitedButton != null) {
				myLimitedButton.setVisible(isForecastLimited);
			}

			updateCursor();
		}
	}

	private void updateCursor() {
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		UiManager um = Stage.getThreadInstance().getUiManager();
		float dpi = um.dpiScale;
		float cursorX = getXForTime(myMoment.requestLocalTime());
		myCursor.setX((float)Math.floor(cursorX));
		// Vertically centered on the time layer.
		myCursor.setY((float)Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2));
	}

	private RsButton createLimitedButton() {
		float dpi = stage.getUiManager().dpiScale;
		RsButton button = new RsButton();
		// Disabled, so it only displays the notice.
		button.setEnabled(false);
		button.name = "yo-transparent-button";
		button.init();
		button.requestLabel().setText(RsLocale.get("Weather forecast is limited"));
		TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
		Sprite sprite = new Sprite(atlas.createTexture("lock"));
		sprite.setAlpha(0.2f);
		button.setDefaultIcon(sprite);
		button.setGap(10 * dpi);
		button.setIconAlign(RsButton.ICON_ALIGN_RIGHT);
		return button;
	}

	/**
	 * Resets drag state and maps the touch x to a time on the moment's current date.
	 */
	private void onTouchBegan(RsMotionEvent me) {
		boolean isRtl = supportsRtl && RsLocale.rtl;
		myIsDragged = false;
		myIsVerticalDragged = false;
		Point startPoint = new Point(me.getX(), me.getY());
		DisplayUtil.globalToLocal(this, startPoint, startPoint);
		myDragStartPoint = startPoint;
		myCurrentTime = TimeUtil.createLocalTime(getMoment().getTimeZone());
		float width = getWidth() - sideMargin * 2;
		long dateMs = TimeUtil.getDateMs(getMoment().requestLocalTime());
		float xSide = myDragStartPoint.x - sideMargin;
		// In RTL the offset is measured leftward from the right margin.
		if (isRtl) xSide = getWidth() - sideMargin - myDragStartPoint.x;

		// Example: width 1000, sideMargin 50 gives a 900 px span; x = 500 gives xSide 450, so 450
		// * 86,400,000 / 900 = 43,200,000 ms, noon of that date.
		myDragStartLocalMs = dateMs + (long)(xSide * (24 * 60 * 60 * 1000) / width);
	}

	private void onMove(RsMotionEvent me) {
		boolean isRtl = supportsRtl && RsLocale.rtl;
		int dir = isRtl ? -1 : 1;
		Point point = new Point(me.getX(), me.getY());
		DisplayUtil.globalToLocal(this, point, point);
	
		if (myDragStartPoint != null) {
			float deltaX = point.x - myDragStartPoint.x;
			float deltaY = point.y - myDragStartPoint.y;
			
			// Vertical movement past the threshold before any horizontal drag locks out horizontal
			// dragging for the rest of this gesture.
			if (!myIsDragged && Math.abs(deltaY) > DeviceProfile.dragThreshold) {
				myIsVerticalDragged = true;
			}

			float width = getWidth() - sideMargin * 2;
			if (!myIsDragged && !myIsVerticalDragged && Math.abs(deltaX) > DeviceProfile.dragThreshold) {
				// The start time is recomputed from the moment's date at the point the horizontal
				// drag is recognized.
				myIsDragged = true;
				long dateMs = TimeUtil.getDateMs(getMoment().requestLocalTime());
				float xSide = myDragStartPoint.x - sideMargin;
				if (isRtl) xSide = getWidth() - sideMargin - myDragStartPoint.x;
				myDragStartLocalMs = dateMs + (long)(xSide * (24 * 60 * 60 * 1000) / width);
			}
			
			if (myIsDragged) {
				// Example: deltaX 225 over a 900 px span gives 0.25, so six hours after the start
				// time; dir -1 makes leftward movement go forward in RTL.
				float mcsAlpha = dir * deltaX / width;
				long time = (long)(mcsAlpha * (24 * 60 * 60 * 1000)) + myDragStartLocalMs;
				// Targets not later than the "now" captured at touch start go live rather than
				// into the past.
				if (time > myCurrentTime.getTime()) {
					getMoment().setLocalTimeMs(time);
				}
				else {
					getMoment().goLive();
				}
				getMoment().apply();
			}
		}
	}

	/**
	 * A drag has already been applied during moves; here only a gesture that was neither
	 * horizontal nor vertical drag (a tap) sets the time.
	 */
	private void onTouchEnd(RsMotionEvent me) {
		boolean isRtl = supportsRtl && RsLocale.rtl;
		int dir = isRtl ? -1 : 1;
		if (myDragStartPoint == null) {
			D.severeStackTrace("onTouchEnd() but myDragStartPoint is null, looks like on TouchStart() missed");
		}
		else {
			Point point = new Point(me.getX(), me.getY());
			DisplayUtil.globalToLocal(this, point, point);
	
			if (!myIsDragged && !myIsVerticalDragged) {
				float width = getWidth() - sideMargin * 2;
				// Same mapping as onMove, using the release point relative to the start point.
				float mcsAlpha = dir * (point.x - myDragStartPoint.x) / width;
				long time = (long)(mcsAlpha * (24 * 60 * 60 * 1000)) + myDragStartLocalMs;
				if (time > myCurrentTime.getTime()) {
					getMoment().setLocalTimeMs(time);
				}
				else {
					getMoment().goLive();
				}
				getMoment().apply();
			}
			
			// Resetting the state makes a later end event without a start hit the null branch
			// above.
			myIsDragged = false;
			myIsVerticalDragged = false;
			myDragStartPoint = null;
	
			// Dispatched after every completed gesture, taps included.
			onDragFinish.dispatch(null);
		}
	}

	/**
	 * Inverse of the touch mapping: the time's fraction of the day from TimeUtil.getRealHour,
	 * scaled over the span from the start margin.
	 */
	public float getXForTime(Date time) {
		boolean isRtl = supportsRtl && RsLocale.rtl;
		int dir = (isRtl ? -1 : 1);
		float k = TimeUtil.getRealHour(time) / 24;
		float startX = sideMargin;
		if (isRtl) startX = getWidth() - sideMargin;
		// Example: hour 6 gives k = 0.25; with width 1000 and margin 50, LTR gives 50 + 225 = 275
		// and RTL gives 950 - 225 = 725.
		return dir * (getWidth() - sideMargin * 2) * k + startX;
	}

	private void validateMinuteTimer() {
		if (myMoment.isLive()) {
			myLiveMinuteTimer.start();
		}
		else {
			myLiveMinuteTimer.stop();
		}
	}

	private void updateColor() {
		// Colors need the stage's UiManager, so this is a no-op until attached.
		if (stage == null) return;
		UiManager uiManager = stage.getUiManager();

		myTemperatureLayer.setColor(uiManager.getSchemeInt("minorColor"));
		myTemperatureLayer.setAlpha(uiManager.getSchemeFloat("alpha"));
		
		myWeatherLayer.setColor(0xffffff);
		myWeatherLayer.setAlpha(uiManager.getSchemeFloat("alpha"));
		
		DisplayObject titlesContainer = myTimeLayer.getLabelsContainer();
		// Labels turn white and fully opaque while focus lies within this control; otherwise they
		// use the scheme's minor color and alpha.
		titlesContainer.setColor(isFocusPartOfMe() ? 0xffffff :  uiManager.getSchemeInt("minorColor"));
		titlesContainer.setAlpha(isFocusPartOfMe() ? 1 : uiManager.getSchemeFloat("alpha"));
	}

	// events

	private EventListener onSchemeChange = new EventListener () {
		public void onEvent (Event e) {
			updateColor();
		}
	};

	private EventListener onMinuteTick = new EventListener () {
		public void onEvent (Event e) {
			// Each minute the cursor moves and both data layers plus the whole control are
			// invalidated.
			updateCursor();
			myWeatherLayer.invalidate();
			myTemperatureLayer.invalidate();
			invalidateAll();
		}
	};

	private EventListener onMomentChange = new EventListener () {
		public void onEvent (Event e) {
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};

	private EventListener onDateChange = new EventListener () {
		public void onEvent (Event e) {
			updateCursor();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			invalidateAll();
		}
	};

	private EventListener onDebugGmtChange = new EventListener () {
		public void onEvent (Event e) {
			// The refresh is queued on the thread controller, so it runs there rather than on the
			// thread that raised the GMT change.
			getThreadController().queueEvent(new Runnable() {
				public void run () {
					myMoment.invalidateAll();
					updateCursor();
					myTimeLayer.invalidateLiveMark();
				}
			});
		}
	};
	
	private EventListener onKey = new EventListener () {
		public void onEvent (Event event) {
			RsKeyEvent e = (RsKeyEvent)event;
			int keyCode = e.getKeyEvent().getKeyCode();
			int action = e.getKeyEvent().getAction();
			
			// Only down and multiple-repeat actions move time; the handled arrows are consumed so
			// they do not propagate further.
			if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					onLeft(e);
					e.consumed = true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					onRight(e);
					e.consumed = true;
				}
			}
		}
	};
	
	public void setLight(int light) {
		if (myLight != light) {
			myLight = light;
			updateColor();
		}
	}

	// accessors
	
	public Location getLocation() {
		return myLocation;
	}
	
	public Moment getMoment() {
		return myMoment;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public void setSkin(DisplayObject skin) {
		if (mySkin != skin) {
			// The skin goes to index 0 of the content, beneath the layers; doLayout sizes it to
			// the control.
			if (mySkin != null) myContent.removeChild(mySkin);
			mySkin = skin;
			if (skin != null) myContent.addChildAt(skin, 0);
		}
	}

	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount != value) {
			myLimitedDayCount = value;
			// Invalidation lets the next layout re-evaluate the limited-forecast button.
			invalidate();
		}
	}

	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}
	
	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}
	
	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}
	
	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}
	
	public TimeBarCursor getCursor() {
		return myCursor;
	}
	
	/**
	 * Steps back, but never past the local "now".
	 */
	private void onLeft(RsKeyEvent e) {
		Date currentTime = TimeUtil.createLocalTime(myMoment.getTimeZone());
		long delta = (e.getKeyEvent().getRepeatCount() == 0) ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long ms = myMoment.getLocalTimeMs() - delta;
		// Example: a live moment at 10:00 minus 30 minutes is not after now; a first press then
		// moves focus left, while a held key or a non-live moment goes live.
		if (ms > currentTime.getTime()) {
			myMoment.setLocalTimeMs(ms);
		}
		else {
			if (myMoment.isLive() && e.getKeyEvent().getRepeatCount() == 0) {
				stage.getUiManager().getFocusManager().requestFocusLeft();
			}
			else {
				myMoment.goLive();
			}
		}
		// Applied in every branch, including the focus-move case.
		myMoment.apply();
	}
	
	/**
	 * Steps forward with no upper bound checked here.
	 */
	private void onRight(RsKeyEvent e) {
		long delta = (e.getKeyEvent().getRepeatCount() == 0) ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long ms = myMoment.getLocalTimeMs() + delta;
		myMoment.setLocalTimeMs(ms);
		myMoment.apply();
	}

	@Override
	public void setFocused(boolean value) {
		// Acts only when the value differs: it forwards focus to the cursor, redraws the time
		// labels and re-evaluates the key listener.
		if (myIsFocused != value) {
			myCursor.setFocused(value);
			myTimeLayer.invalidate();
			updateFocusKeyListener();
		}
	}
	
	/**
	 * Refreshes the key listener, time labels and colors together once focus has settled.
	 */
	public void afterCursorFocused(boolean value) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}
	
	private void updateFocusKeyListener() {
		if (stage != null) {
			boolean isMy = isFocusPartOfMe();
			// Compares against the recorded flag so the listener is never added twice or removed
			// when absent.
			if (myIsFocusKeyListened != isMy) {
				myIsFocusKeyListened = isMy;
				if (isMy) {
					stage.onKey.add(onKey);
				} else {
					stage.onKey.remove(onKey);
				}
			}
		}
	}
	
}
