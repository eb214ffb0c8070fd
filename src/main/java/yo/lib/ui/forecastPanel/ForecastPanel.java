/*
 * Shows a horizontal, swipeable strip of day tiles for one location, with tile 0 on the location's
 * "today" and one tile per following day. Location changes, unit changes, debug locale and GMT
 * changes, and a timer that fires after local midnight all lead to update or dropTiles, which
 * recompute today and the forecast length and invalidate the panel. doLayout then sizes the tiles,
 * rebuilds them in updateContent and hands the geometry to the SwipeController, whose scroll
 * events move the scrolled container and toggle tile visibility. The panel's own Moment picks the
 * selected tile, and DPAD left/right shift that Moment by a day while the panel or a tile has
 * focus. doInit must run before the first layout, because it creates the swipe controller and the
 * timer that layout and update use.
 */
package yo.lib.ui.forecastPanel;

import java.util.ArrayList;
import java.util.Date;

import android.view.KeyEvent;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.color.HslColor;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.time.DateRange;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.ui.SwipeController;
import rs.lib.unit.UnitManager;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * Tiles are DayTile instances placed in a flow container, and a cache keeps each one so the same
 * object is reused for its index after the container is emptied.
 */
public class ForecastPanel extends RsControl {
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public static float STRIPE_VECTOR_HEIGHT = 5;
	public static float SIDE_GAP = 120;
	public static Rectangle sHelperRect = new Rectangle();
	
	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true;
	/**
	 * Divisor for how many cells fit into the width minus the 75 * dpiScale edge; it is not
	 * multiplied by dpiScale.
	 */
	public float minCellWidth = 150;

	public int background = 0xffffff;
	public float backgroundAlpha = 0.5f;
	public HslColor tempHsl = new HslColor();

	/**
	 * When true, every change of selected tile also scrolls that tile into view.
	 */
	private boolean myIsAutoSwipeToSelection = false;
	/**
	 * Days of forecast counted from today inclusive; 0 when the forecast has no time range.
	 */
	private int myForecastDayCount = 0;
	private int myDayCount = 0;
	/**
	 * Index of the selected tile, or -1 when the moment's day is outside the strip.
	 */
	private int mySelectedDayIndex = -1;
	private Location myLocation;
	private Moment myMoment;
	/**
	 * Entry i is the tile for day offset i; the list only grows, so tiles survive dropTiles and
	 * are re-added by updateContent.
	 */
	private ArrayList<RsControl> myDayTilesCache;
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myScrolledContainer;
	private DisplayObjectContainer myContent;
	private RsControl myTileContainer;
	private Quad myLeftField;
	private Quad myRightField;
	private float myTilesWidth;
	private SwipeController mySwipeController;
	private float myCellWidth;
	private DayTile mySelectedTile;
	private Quad mySelectionUnderline;
	private Timer myLiveDateChangeTimer;
	private Date myTodayDate;
	/**
	 * -1 disables the limit; otherwise tiles from this index up to the forecast end are flagged
	 * limitedDay.
	 */
	private int myLimitedDayCount = -1;
	private boolean myIsRoundTop = false;
	private DayOutline myDayOutline;
	private int myPageCellCount;
	private boolean myIsTileFocused = false;
	/**
	 * Records whether onKey is on stage.onKey, so it is added and removed exactly once.
	 */
	private boolean myIsFocusKeyListened = false;
	private RsControl myTimeBar;
	
	/**
	 * Only key-down and multiple-repeat actions step the moment, and each handled arrow is marked
	 * consumed.
	 */
	private EventListener onKey = new EventListener() {
		public void onEvent (Event event) {
			RsKeyEvent ev = (RsKeyEvent)event;
			int keyCode = ev.getKeyEvent().getKeyCode();
			int action = ev.getKeyEvent().getAction();
			if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) return;
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onLeft(ev);
				ev.consumed = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onRight();
				ev.consumed = true;
			}
		}
	};
	
	private EventListener onSwipeScrollX = new EventListener() {
		public void onEvent(Event event) {
			reflectScrollX(mySwipeController.getScrollX());
		}
	};
	
	private EventListener onSwipeIndexChange = new EventListener() {
		public void onEvent(Event event) {
		}
	};
	
	/**
	 * The rebuild is queued on the panel's thread controller rather than run in the caller's
	 * thread; dropping tiles makes updateContent re-add and re-render them with the new units.
	 */
	private EventListener onUnitSystemChange = new EventListener() {
		public void onEvent(Event event) {
			getThreadController().queueEvent(new Runnable() {
				public void run() {
					dropTiles();
					invalidateAll();
				}
			});
		}
	};
	
	private EventListener onLocaleChange = new EventListener() {
		public void onEvent(Event event) {
			getThreadController().queueEvent(new Runnable() {
				public void run() {
					dropTiles();
					invalidateAll();
				}
			});
		}
	};
	
	/**
	 * The debug GMT offset can move the calendar day, so today is recomputed before the tiles are
	 * rebuilt.
	 */
	private EventListener onDebugGmtChange = new EventListener() {
		public void onEvent(Event event) {
			getThreadController().queueEvent(new Runnable() {
				public void run() {
					myTodayDate = createTodayDate();
					dropTiles();
					invalidateAll();
				}
			});
		}
	};
	
	/**
	 * Refreshes only for a whole-location change, an info change or a forecast change; other
	 * weather deltas are ignored.
	 */
	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
			if (delta.all) {
				update();
				return;
			}
			if (delta.info || (delta.weather != null && (delta.weather.all || delta.weather.forecast))) {
				update();
			}
		}
	};
	
	/**
	 * A moment change only moves the selection; it causes no relayout.
	 */
	private EventListener onMomentChange = new EventListener() {
		public void onEvent(Event event) {
			updateSelection();
		}
	};
	
	/**
	 * Fires just after local midnight; update restarts the timer with the delay to the following
	 * midnight.
	 */
	private EventListener onLiveDateChangeTick = new EventListener() {
		public void onEvent(Event event) {
			update();
		}
	};
	
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	/**
	 * Builds the nesting content container, scrolled container (moved horizontally by swiping),
	 * content, and then the tile container, to which the margin quads are added beside it later;
	 * no listeners are attached yet.
	 */
	public ForecastPanel (Location location) {
		myLocation = location;
		name = "ForecastPanel";
		setInteractive(true);
		setFocusable(true);
		
		myMoment = new Moment(null);
		myDayTilesCache = new ArrayList<RsControl>();
		myContentContainer = new DisplayObjectContainer();
		addChild(myContentContainer);
		
		myScrolledContainer = new DisplayObjectContainer();
		myContentContainer.addChild(myScrolledContainer);
		
		myContent = new DisplayObjectContainer();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);
		
		HorizontalLayout lo = new HorizontalLayout();
		lo.supportsRtl = true;
		// A zero gap makes the tiles abut, so their summed widths equal myTilesWidth.
		lo.setGap(0);
		RsFlowContainer fl = new RsFlowContainer(lo);
		// Hidden offscreen tiles still take their slot in the layout, so toggling visibility never
		// shifts the other tiles.
		fl.setSkipInvisible(false);
		
		myTileContainer = fl;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);
	}
	
	/**
	 * sideMargin is read here once, so it has to be set before init for the swipe side gap to
	 * match.
	 */
	protected void doInit () {
		mySwipeController = new SwipeController();
		mySwipeController.onScrollX.add(onSwipeScrollX);
		mySwipeController.onIndexChange.add(onSwipeIndexChange);
		mySwipeController.startTouchListening(this);
		mySwipeController.cancelOnVerticalDrag = true;
		mySwipeController.touchTransparent = true;
		mySwipeController.supportsRtl = true;
		mySwipeController.setSideGap(sideMargin);
		
		UnitManager um = UnitManager.geti();
		um.onChange.add(onUnitSystemChange);
		// The locale and debug GMT listeners are attached only in debug builds, and doDispose
		// removes them under the same check.
		if (D.debug) {
			RsLocale.onChange.add(onLocaleChange);
			TimeUtil.onDebugGmtChange.add(onDebugGmtChange);
		}
		
		// The 1000 ms delay is replaced by updateLiveDateChangeTimer before the timer is first
		// started.
		myLiveDateChangeTimer = new Timer(1000);
		myLiveDateChangeTimer.onTick.add(onLiveDateChangeTick);
	}
	
	/**
	 * Detaches everything doInit attached; the location reference is dropped last, after all
	 * listeners are gone.
	 */
	protected void doDispose () {
		if (mySwipeController != null) {
			mySwipeController.onIndexChange.remove(onSwipeIndexChange);
			mySwipeController.onScrollX.remove(onSwipeScrollX);
			mySwipeController.stopTouchListening();
			mySwipeController.dispose();
			mySwipeController = null;
		}
		
		UnitManager um = UnitManager.geti();
		um.onChange.remove(onUnitSystemChange);
		
		if (D.debug) {
			RsLocale.onChange.remove(onLocaleChange);
			TimeUtil.onDebugGmtChange.remove(onDebugGmtChange);
		}
		
		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.onTick.remove(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}
		
		myLocation = null;
	}
	
	/**
	 * Steps the moment back one day, but never below tomorrow; it goes live instead. Example: with
	 * today D, a moment at D+2 noon becomes D+1 noon, which is after midnight of D+1, so that day
	 * is set. From D+1 noon the new value D noon is at or before that midnight, so the moment goes
	 * live. If it is already live, only a fresh press (repeat count 0) moves focus to the control
	 * on the left, so a held key does not leave the panel.
	 */
	private void onLeft (RsKeyEvent ev) {
		long todayMs = TimeUtil.getDateMs(TimeUtil.createLocalTime(myMoment.getTimeZone()));
		long tomorrowMs = todayMs + 86400000L;
		long momentTime = myMoment.getLocalTimeMs();
		long newMomentTime = momentTime - 86400000L;
		
		if (newMomentTime <= tomorrowMs) {
			if (myMoment.isLive() && ev.getKeyEvent().getRepeatCount() == 0) {
				stage.getUiManager().getFocusManager().requestFocusLeft();
			}
			else myMoment.goLive();
		}
		else {
			myMoment.setLocalDay(newMomentTime);
			myMoment.apply();
		}
	}
	
	/**
	 * No upper bound is applied here; a day past the strip just leaves no tile selected.
	 */
	private void onRight () {
		long newMomentTime = myMoment.getLocalTimeMs() + 86400000L;
		myMoment.setLocalDay(newMomentTime);
		myMoment.apply();
	}
	
	/**
	 * The TV focus outline is created once and starts hidden; update here throws if the location
	 * has no id.
	 */
	protected void doStageAdded () {
		super.doStageAdded();
		if (DeviceProfile.isTv && !D.SCREEN_SHOOTING && myDayOutline == null) {
			myDayOutline = new DayOutline(this);
			myDayOutline.setVisible(false);
			addChild(myDayOutline);
		}
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
		myMoment.onChange.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);
		update();
		updateFocusKeyListener();
	}
	
	protected void doStageRemoved () {
		// Listeners are removed before super.doStageRemoved, while stage is still reachable.
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);
		myMoment.onChange.remove(onMomentChange);
		myLocation.onChange.remove(onLocationChange);
		if (myIsFocusKeyListened) {
			stage.onKey.remove(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}
	
	/**
	 * Returns silently while location info is missing, since the time zone comes from it.
	 * findForecastDayCount reads myTodayDate, so today must be computed first.
	 */
	private void update () {
		if (myLocation.getLocationId() == null) throw new RuntimeException("locationId is null");
		if (myLocation.getInfo() == null) return;
		updateLiveDateChangeTimer();
		myTodayDate = createTodayDate();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}
	
	/**
	 * Refreshes only on becoming visible while attached, because doLayout skips work while the
	 * panel is invisible.
	 */
	public void setVisible (boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		if (parent != null && value) update();
	}
	
	/**
	 * Does nothing while off stage; margin quads and outline take colors from the current scheme.
	 */
	private void updateColor () {
		if (stage == null) return;
		UiManager um = stage.getUiManager();
		if (myLeftField != null) {
			myLeftField.setColor(um.getSchemeInt("darkBackgroundColor"));
			myLeftField.setAlpha(um.getSchemeFloat("backgroundAlpha"));
		}
		if (myRightField != null) {
			myRightField.setColor(um.getSchemeInt("darkBackgroundColor"));
			myRightField.setAlpha(um.getSchemeFloat("backgroundAlpha"));
		}
		if (myDayOutline != null) myDayOutline.setColor(um.getSchemeInt("focusColor"));
	}
	
	/**
	 * Example with width 1000, dpiScale 1 and minCellWidth 150: availWidth 925 gives 6 days and 6
	 * cells per page. With a 10-day forecast, dayCount becomes 10, and 10 * 150 = 1500 is not
	 * under 1000, so the page keeps 6 cells. The 75 px edge is reserved and cellWidth = 925 / 6 ≈
	 * 154.17. With a 4-day forecast, dayCount stays 6, 900 < 1000 gives a page of 6 and no edge,
	 * so cellWidth ≈ 166.67.
	 */
	protected void doLayout () {
		if (!isVisible() || stage == null) return;
		UiManager um = stage.getUiManager();
		float sc = um.dpiScale;
		boolean saveInvalidState = myIsAllInvalid || myIsSizeInvalid;
		if (saveInvalidState) {
			float availWidth = getWidth() - 75 * sc;
			myDayCount = (int)Math.floor(availWidth / minCellWidth);
			if (myForecastDayCount > 5) myDayCount = myForecastDayCount;
			int pageCellCount = (int)Math.floor(availWidth / minCellWidth);
			if (myDayCount * minCellWidth < getWidth()) pageCellCount = myDayCount;
			if (myPageCellCount != pageCellCount) myPageCellCount = pageCellCount;
			// A fixed-width panel shows exactly one page of days and does not scroll.
			if (isFixedWidth) myDayCount = myPageCellCount;
			float edgeWidth = myDayCount <= pageCellCount ? 0 : 75 * sc;
			myCellWidth = (getWidth() - edgeWidth) / myPageCellCount;

			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();
			
			// In right-to-left layouts the tile container is anchored to the right edge.
			float edgeX = RsLocale.rtl ? getWidth() : 0;
			myTileContainer.setX(edgeX);
			
			// The swipe controller gets the geometry only after the tiles are rebuilt, and
			// selection and reveal use those values.
			mySwipeController.setCellCount(myDayCount);
			mySwipeController.setCellWidth(myCellWidth);
			mySwipeController.setPageCellCount(myPageCellCount);
			mySwipeController.setEdgeWidth(edgeWidth);
			mySwipeController.setScreenWidth(getWidth());

			updateSelection();
			revealSelectionFar();
		}
		
		if (D.BENCH_STARTUP) {
		}
		
		// The hit area follows the size on every layout, even when nothing was invalid.
		if (hitArea == null) {
			hitArea = new Rectangle(0, 0, getWidth(), getHeight());
		}
		else {
			hitArea.width = getWidth();
			hitArea.height = getHeight();
		}
	}
	
	/**
	 * Rebuilds the tiles from myTodayDate in the location's time zone. Flooring each running
	 * offset spreads fractional cell widths so the total is exact. Example with cellWidth 154.17:
	 * the first five tiles get 154 and the sixth gets 925 - 770 = 155.
	 */
	private void updateContent () {
		int dayCount = myDayCount;
		int childCount;
		float offset = 0;
		float globalOffset;
		Moment moment;
		int width;
		DayTile tile;
		RsControl container = myTileContainer;
		
		float timeZone = myLocation.getInfo().getTimeZone();
		Date time = TimeUtil.clone(myTodayDate);
		
		// Surplus tiles are trimmed only for a positive count; with 0 nothing is trimmed and the
		// loop below adds nothing.
		if (dayCount != -1 && dayCount != 0) {
			childCount = container.children.size();
			while (childCount > dayCount) {
				container.removeChild(container.getChildAt(childCount - 1));
				childCount--;
			}
		}
		
		// The side fields are created once, on the first build with showSideFields, and colored
		// right away.
		if (myLeftField == null && showSideFields) {
			myLeftField = createMargin();
			myLeftField.name = "leftMargin";
			myLeftField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myLeftField);
			myRightField = createMargin();
			myRightField.name = "rightMargin";
			myRightField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myRightField);
			
			updateColor();
		}
		
		for (int i = 0; i < dayCount; i++) {
			if (i < container.children.size()) {
				tile = (DayTile)container.getChildAt(i);
			}
			else {
				// A cached tile for this index is re-added before a new one is created.
				if (i < myDayTilesCache.size()) tile = (DayTile)myDayTilesCache.get(i);
				else {
					tile = new DayTile(this);
					// isToday is set only when the tile is created, which holds because index 0
					// always maps to today. New tiles start hidden until updateTileVisibility
					// shows them.
					tile.isToday = i == 0;
					tile.setVisible(false);
					myDayTilesCache.add(tile);
				}
				container.addChild(tile);
			}

            if (tile == null) {
                D.severe("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + time);
                return;
            }

			globalOffset = offset + myCellWidth;
			width = (int)(Math.floor(globalOffset) - Math.floor(offset));
			tile.firstTile = (i == 0);
			tile.lastTile = (i == dayCount - 1);
			tile.setWidth(width);
			offset = globalOffset;
			tile.setHeight(myTileContainer.getHeight());
			// Example: limit 3 and a 7-day forecast flag indices 3 to 6; days past the forecast
			// are not flagged.
			tile.limitedDay = myLimitedDayCount != -1 && i >= myLimitedDayCount && i < myForecastDayCount;
			// Each tile's moment is pinned to its own local day in the location's time zone.
			moment = tile.getMoment();
			moment.setTimeZone(timeZone);
			moment.setLocalDay(time);
			moment.setLocalLock(true);
			moment.apply();
			tile.invalidate();
			tile.validate();
			// Advances exactly 24 hours to the next tile's day.
			time.setTime(time.getTime() + 86400000L);
		}
		
		// The end of the last tile is where the right margin field is placed.
		myTilesWidth = offset;
		layoutMargins();
		myTileContainer.invalidate();
		myTileContainer.validate();
		updateTilesVisibility();
	}
	
	private Quad createMargin () {
		UiManager um = stage.getUiManager();
		float sc = um.dpiScale;
		Quad result = new Quad();
		// The height of 40 is a placeholder that the caller overwrites with the tile container
		// height.
		result.setSize(sideMargin, 40);
		return result;
	}
	
	/**
	 * Flooring keeps the content on whole pixels; visibility is rechecked because every tile's
	 * screen position changed.
	 */
	private void reflectScrollX (float scrollX) {
		scrollX = (float)Math.floor(scrollX);
		myScrolledContainer.setX(scrollX);
		updateTilesVisibility();
	}
	
	/**
	 * Only detaches the tiles, which stay in the cache; the caller must invalidate so
	 * updateContent re-adds them.
	 */
	private void dropTiles () {
		int childCount;
		RsControl tileContainer;
		
		tileContainer = myTileContainer;
		childCount = tileContainer.children.size();
		while (childCount != 0) {
			tileContainer.removeChild(tileContainer.getChildAt(childCount - 1));
			childCount--;
		}
	}
	
	/**
	 * Pressed tiles are left as they are; a missing child is logged and skipped.
	 */
	private void updateTilesVisibility () {
		DayTile tile;
		RsControl container = myTileContainer;
		
		for (int i = 0; i < myDayCount; i++) {
			tile = (DayTile)container.getChildAt(i);
			if (tile == null) D.severe("ForecastPanel, tile missing, i=" + i);
			else if (tile.isPressed()) continue;
			else updateTileVisibility(tile);
		}
	}
	
	/**
	 * A tile is shown if any part overlaps 0 to the panel width. Example with width 1000: a tile
	 * at x -160 that is 154 wide ends at -6 and is hidden. In RTL the panel width replaces the
	 * tile container x. A tile that becomes visible is validated.
	 */
	public void updateTileVisibility (DayTile tile) {
		float tileX = myScrolledContainer.getX() + myTileContainer.getX() + tile.getX();
		if (RsLocale.rtl) tileX = myScrolledContainer.getX() + getWidth() + tile.getX();
		boolean isVisible = tileX + tile.getWidth() < 0 || tileX > getWidth() ? false : true;
		if (tile.isVisible() == isVisible) return;
		tile.setVisible(isVisible);
		if (isVisible) tile.validate();
	}
	
	/**
	 * The left field sits just left of x 0 and the right field starts where the tiles end; RTL
	 * mirrors both around the tile container's right-anchored x.
	 */
	private void layoutMargins () {
		boolean rtl = RsLocale.rtl;
		float x, edgeX, tileEnd;
		if (myLeftField != null) {
			edgeX = (float)Math.floor(-myLeftField.getWidth());
			x = rtl ? myTileContainer.getX() - myTileContainer.getWidth() - (float)Math.floor(myLeftField.getWidth()) : edgeX;
			myLeftField.setX(x);
			
			tileEnd = (float)Math.floor(myTilesWidth);
			x = rtl ? myTileContainer.getX() : tileEnd;
			myRightField.setX(x);
		}
	}
	
	/**
	 * Returns early when the index is unchanged and something was already selected.
	 * findSelectedDayIndex bounds the index by myDayCount, so getChildAt finds the tile once the
	 * tiles are built. If no tile is found, the index is stored as -1.
	 */
	private void updateSelection () {
		int selectedIndex = findSelectedDayIndex();
		if (mySelectedDayIndex != -1 && mySelectedDayIndex == selectedIndex) return;
		int index = selectedIndex != -1 ? selectedIndex : -1;
		DayTile selectedTile = null;
		if (index != -1 && myTileContainer.children.size() != 0) selectedTile = (DayTile)myTileContainer.getChildAt(index);
		if (mySelectedTile == selectedTile) return;
		if (mySelectedTile != null) mySelectedTile.setSelected(false);
		
		if (selectedTile != null) selectedTile.setSelected(true);
		else selectedIndex = -1;
		mySelectedTile = selectedTile;
		mySelectedDayIndex = selectedIndex;
		if (mySelectedTile != null && myIsAutoSwipeToSelection) revealSelectionFar();
		layoutSelection();
	}
	
	/**
	 * While the panel or a tile has focus, focus goes to the selected tile; with no selected tile
	 * but a focused tile, the panel takes focus itself. The outline is then redrawn.
	 */
	private void layoutSelection () {
		DayTile tile = mySelectedTile;
		UiManager um = stage.getUiManager();
		float sc = um.dpiScale;
		int height;
		
		if (mySelectionUnderline != null) {
			mySelectionUnderline.setVisible(tile != null);
			if (tile != null) {
				height = (int)(4 * sc);
				mySelectionUnderline.setX(tile.getX() - tile.paddingLeft);
				mySelectionUnderline.setY(getHeight() - height);
				mySelectionUnderline.setSize(tile.getWidth() + tile.paddingLeft + tile.paddingRight, height);
			}
		}
		
		layoutMargins();
		
		boolean isFocusVisible = myIsFocused || myIsTileFocused;
		if (isFocusVisible) {
			if (mySelectedTile != null) {
				mySelectedTile.setFocused(true);
			} 
			else if (myIsTileFocused) {
				setFocused(true);
			}
			if (myDayOutline != null) {
				myDayOutline.update();
			}
		}
	}
	
	/**
	 * Scrolls back to the first page, which starts with today.
	 */
	public void resetPage () {
		if (mySwipeController == null) {
			D.severe("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}
		mySwipeController.manualSwipeToPage(0);
	}

	/**
	 * Example: with today D, a moment on D+2 gives 2, selected if at least 3 tiles exist; past
	 * days or days beyond the strip give -1.
	 */
	private int findSelectedDayIndex () {
		Moment moment = myMoment;
		Date today = myTodayDate;
		Date localTime = moment.requestLocalTime();
		long daysAgo = TimeUtil.getDayDelta(localTime, today);
		return daysAgo >= 0 && daysAgo <= myDayCount - 1 ? (int)daysAgo : -1;
	}
	
	/**
	 * Counts forecast days from today through the local finish day. A finish at or before 15
	 * o'clock does not count its own day. Example: today D and finish D+3 at 12:00 moves the
	 * finish to D+2, giving 2 + 1 = 3. A finish at 18:00 gives 4. Results at or below 0 become 0.
	 */
	private int findForecastDayCount () {
		ForecastWeather forecast = myLocation.weather.forecast;
		DateRange range = forecast.getTimeRangeGmt();
		if (range == null) return 0;
		
		Date finishTime = forecast.getFinishTime();
		if (finishTime == null) finishTime = range.end;
		float timeZone = myLocation.getInfo().getTimeZone();
		finishTime = TimeUtil.toLocalTime(TimeUtil.clone(finishTime), timeZone);
		
		Date today = myTodayDate;
		
		if (finishTime.getHours() <= 15) {
			finishTime.setDate(finishTime.getDate() - 1);
		}
		
		int result = (int)TimeUtil.getDayDelta(finishTime, today) + 1;
		if (result <= 0) return 0;
		else return result;
	}
	
	/**
	 * Outside debug builds, if the forecast starts more than 5 days after the local date, the
	 * forecast start is used as today so the tiles line up with the data, and a stack trace is
	 * logged.
	 */
	private Date createTodayDate () {
		float timeZone = myLocation.getInfo().getTimeZone();
		Date date = TimeUtil.createLocalTime(timeZone);
		
		ForecastWeather forecast = myLocation.weather.forecast;
		DateRange range = forecast.getTimeRangeGmt();
		if (range != null && !D.debug) {
			Date sample = TimeUtil.toLocalTime(TimeUtil.clone(range.start), timeZone);
			long sampleDaysFromToday = TimeUtil.getDayDelta(sample, date);
			if (sampleDaysFromToday > 5) {
				D.severeStackTrace("Date is setWrong on computer probably");
				return sample;
			}
		}
		
		return date;
	}
	
	public void setAutoSwipeToSelection (boolean value) {
		if (myIsAutoSwipeToSelection == value) return;
		myIsAutoSwipeToSelection = value;
		// Turning the option on also scrolls to the current selection at once.
		if (value) revealSelectionFar();
	}
	
	public void onTileTap (DayTile tile) {
		revealSelectionFar();
	}
	
	/**
	 * Swipes only when the controller reports a relation other than 0 for the selected cell.
	 */
	private void revealSelectionFar () {
		if (mySwipeController == null) return;
		int index = mySelectedDayIndex;
		if (index == -1) return;
		float relation = mySwipeController.getCellInViewRelation(index);
		if (index == -1) {
			mySwipeController.updateScrollX();
		}
		else if (relation != 0) {
			mySwipeController.manualSwipeToCell(index);
		}
	}
	
	/**
	 * Stopping first keeps at most one pending tick; the delay is measured in the moment's time
	 * zone.
	 */
	private void updateLiveDateChangeTimer () {
		myLiveDateChangeTimer.stop();
		
		Date nowTime = TimeUtil.createLocalTime(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(nowTime);
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}
	
	/**
	 * Example: at 23:59:30 local, the next midnight is 30 s away, so the delay is 31000 ms.
	 */
	private long findNextDateDelayMs (Date nowTime) {
		long todayMs = TimeUtil.getDateMs(nowTime);
		long tomorrowDate = todayMs + 86400000L;
		// fires one second past the next midnight
		return tomorrowDate + 1000 - nowTime.getTime();
	}
	
	/**
	 * Dropping the tiles makes updateContent re-add them and recompute limitedDay for each one.
	 */
	public void setLimitedDayCount (int value) {
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		invalidateAll();
		dropTiles();
	}
	
	/**
	 * Drops the tiles so the next layout re-adds and re-renders them with the new value.
	 */
	public void setRoundTop (boolean value) {
		if (myIsRoundTop == value) return;
		myIsRoundTop = value;
		invalidateAll();
		dropTiles();
	}
	
	public boolean isRoundTop () {
		return myIsRoundTop;
	}
	
	public Location getLocation () {
		return myLocation;
	}
	
	public Moment getMoment () {
		return myMoment;
	}
	
	public RsControl getTileContainer () {
		return myTileContainer;
	}
	
	/**
	 * Focus is handed to the selected tile when one exists; otherwise the panel keeps it. Either
	 * way the key listener is re-evaluated.
	 */
	public void setFocused (boolean value) {
		if (myIsFocused == value) return;
		
		if (!value) super.setFocused(false);
		else if (mySelectedTile == null) super.setFocused(true);
		else mySelectedTile.setFocused(true);
		
		updateFocusKeyListener();
	}
	
	/**
	 * Records focus held by a tile, so arrow keys keep working while focus sits on a tile.
	 */
	public void afterTileFocused (boolean value) {
		myIsTileFocused = value;
		updateFocusKeyListener();
	}
	
	/**
	 * The key listener and the outline are active while the panel or any tile has focus, and the
	 * flag keeps add and remove paired.
	 */
	private void updateFocusKeyListener () {
		if (stage == null) return;
		
		boolean value = myIsFocused || myIsTileFocused;
		if (myIsFocusKeyListened == value) return;
		
		myIsFocusKeyListened = value;
		if (myDayOutline != null) {
			myDayOutline.setVisible(value);
		}
		if (value) stage.onKey.add(onKey);
		else stage.onKey.remove(onKey);
	}
	
	public void setTimeBar (RsControl value) {
		myTimeBar = value;
	}
	
	/**
	 * setTimeBar must be called before this.
	 */
	public int getTimeBarHeight () {
		return (int)myTimeBar.getHeight();
	}
	
	public DayTile getSelectedTile () {
		return mySelectedTile;
	}
	
}
