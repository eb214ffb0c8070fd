/*
 * Builds a swipeable inspector panel. The main page holds the temperature line, and named info
 * lines follow it row by row across as many horizontal pages as they need. Lines are created
 * lazily by name through a reflection map and cached in myNameToPart. doLayout attaches them,
 * moves each view onto its page, sizes the pages, and passes the page count and widths to the
 * swipe controller and crumb bar. While on stage, model, unit and debug-only locale changes
 * refresh the lines; a location change also decides whether the provider line takes the last row
 * of the first page.
 */
package yo.lib.ui.inspector.classic;

import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.RsControl;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.display.DisplayUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.ui.inspector.Inspector;

public class ClassicInspector extends Inspector {
    /**
     * Unscaled panel width; doInit multiplies it by the DPI scale, and doLayout subtracts GAP on
     * both sides for the row width.
     */
    public static final float WIDTH = 550;
	public static final int FONT_COLOR = 0xffffff;
	public static final String FONT_NAME = "medium";
	public static final float GAP = 16;
	public static final float HGAP = GAP / 2;
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	public int fontColor = FONT_COLOR;
	private RsControl myMainPage;
	/**
	 * Line cache keyed by item name, filled by requestPart and cleared before children are
	 * disposed; the temperature line is held separately in myTemperaturePart.
	 */
	private Map<String, TabletInspectorLine> myNameToPart = new HashMap<>();
	/**
	 * Row order of the flow lines on non-TV devices; when the provider is promoted to the first
	 * page, its own slot here is skipped.
	 */
	private static String[] myFlowItemsModel = new String[]{
			"description",
			"wind",
			"feelsLike",
			"pressure",
			"humidity",
			"visibility",
			"dewPoint",

			"updateTime",
			"provider",
			"sunRiseSet",
			"dayLength",
			"moonPhase"
	};
	/**
	 * Five-item row list used on TV devices in place of myFlowItemsModel.
	 */
	private static String[] myTvItems = {
			"description",
			"wind",
			"feelsLike",
			"pressure",
			"humidity"
	};
	/**
	 * Item name to line class, read by createPart and filled once in the static initializer.
	 */
	private static Map<String, Class<?>> ourNameToPartClass = new HashMap<>();
	private TemperatureLine myTemperaturePart;
	private TabletInspectorLine myLocationPart;
	private static final int HEADER_ROW_COUNT = 2; // location and temperature
	public ClassicInspector (MomentModel momentModel) {
        super(momentModel);
        name = "inspector";
        // Seven rows per page; the first page gives HEADER_ROW_COUNT of them to the header,
        // leaving five flow rows.
        myFlowRowCount = 7;
    }

    @Override
    protected void doInit () {
        super.doInit();

        float s = stage.getUiManager().dpiScale;

		HorizontalLayout headerLayout = (HorizontalLayout)myScrolledContainer.getLayout();
		// GAP padding on each side of the scrolled content, which doLayout subtracts from the row
		// width.
		headerLayout.setPadding(GAP*s);

		mySwipeController.onScrollX.add(onSwipeScrollX);
		mySwipeController.onIndexChange.add(onSwipeIndexChange);
	    mySwipeController.setPageCellCount(1);
		mySwipeController.setEdgeWidth(0);

		// The main page is entry 0 of myPages; doLayout reuses it as the first page and logs if it
		// is ever removed.
		myMainPage = createMainPage();
		myPages.add(myMainPage);
		myScrolledContainer.addChild(myMainPage);

		setWidth(WIDTH * s);
		myScrolledContainer.setMinHeight(200 * s);
	}

    @Override
	protected void doBeforeChildrenDispose() {
		if (mySwipeController != null) {
			mySwipeController.onIndexChange.remove(onSwipeIndexChange);
			mySwipeController.onScrollX.remove(onSwipeScrollX);
			mySwipeController.stopTouchListening();
		}
		// Attached lines are detached and the cache cleared, so any line requested later is
		// created afresh.
		for(Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {
			TabletInspectorLine part = entry.getValue();
			if(part.isAttached()) part.detach();
		}
		myNameToPart.clear();
		super.doBeforeChildrenDispose();
	}

	private RsControl createMainPage() {
		RsControl mainPage = new RsControl();
		myTemperaturePart = new TemperatureLine();
		myTemperaturePart.attach(this, mainPage);		
		return mainPage;
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// Listeners exist only while on stage and are mirrored in doStageRemoved; the locale
		// listener is added only in debug mode, and removal checks the same flag.
		myMomentModel.onChange.add(onMomentModelChange);
		UnitManager.geti().onChange.add(onUnitSystemChange);
		if (D.debug) {
			RsLocale.onChange.add(onLocaleChange);
		}
		// Full refresh on arrival, so provider placement and every line match the current model.
		totalUpdate();
	}

	@Override
	protected void doStageRemoved () {
		myMomentModel.onChange.remove(onMomentModelChange);
		UnitManager.geti().onChange.remove(onUnitSystemChange);
		if (D.debug) {
			RsLocale.onChange.remove(onLocaleChange);
		}
		super.doStageRemoved();
	}

	@Override
    protected void doSchemeChange () {
		// The temperature line is outside myNameToPart, so it is refreshed separately; lines not
		// yet attached are skipped.
		myTemperaturePart.onSchemeChange();
		for(Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {
			TabletInspectorLine part = entry.getValue();
			if(part.isAttached()) part.onSchemeChange();
		}
    }

	@Override
	protected void doLayout () {
		// Before init the swipe controller is missing, and nothing is laid out.
		if(mySwipeController == null) {
			return;
		}
		float s = stage.getUiManager().dpiScale;
		float padding = 8 * s;
		float hgap = 50 * s;
		// Row width inside the padding; at scale 1 this is 550 - 2 * 16 = 518.
		float width = getWidth() - GAP * s * 2;
		int vgap = (int)(8 * s);

		float y = 0;
		DisplayObject view;
		float headerRowHeight = 0;
		// An optional location header is centred on row 0 and pushes the temperature down by its
		// height plus vgap.
		if(myLocationPart != null) {
			view = myLocationPart.getView();
			view.setX(width / 2 - DisplayUtil.hackGetWidth(view) / 2);
			view.setY(0);
			headerRowHeight = DisplayUtil.hackGetHeight(view) + vgap;
		}
	    y = 0 + headerRowHeight;

	    view = myTemperaturePart.getView();
	    float temperatureX = width / 2 - DisplayUtil.hackGetWidth(view) / 2;
		// The temperature sits 8 scaled units above the running y and is moved only while it is
		// still a child of the main page; y continues from its actual position either way.
		float temperatureY = y + -8 * s;
		if(view.parent == myMainPage) {
			view.setX((float)Math.floor(temperatureX));
			view.setY((float)Math.floor(temperatureY));
		}
		y = view.getY() + DisplayUtil.hackGetHeight(view);

		// Rows on the first page: 7 - 2 = 5, or 6 when the provider is promoted; later pages get
		// all myFlowRowCount rows.
		int flowRowMax = myFlowRowCount - HEADER_ROW_COUNT;
		if(myIsProviderOnFrontPage) flowRowMax++;
		String[] items = myFlowItemsModel;
		if(DeviceProfile.isTv) {
			items = myTvItems;
		}

		int pageCount = 0;
		int rowMax = flowRowMax;
	    int rowNumber = 0;
	    RsControl page = null;

	    boolean isProvider = false;
	    // Fetched up front so a promoted provider can be placed ahead of its own slot in the item
	    // list.
	    TabletInspectorLine provider = requestPart("provider");

	    int n = items.length;
	    float rectHeight = 0;
	    float maxHeight = 0;
		// With the provider promoted and every line visible, description to humidity fill rows 0
		// to 4 and the provider fills row 5, closing page 0. Visibility, dewPoint, updateTime,
		// sunRiseSet, dayLength and moonPhase then fill six rows of page 1.
		for(int i = 0; i < n; i++) {
			// the provider line takes the last row of the first page
			boolean placeProvider = false;
			if(myIsProviderOnFrontPage && pageCount == 0 && rowNumber == rowMax - 1) {
				placeProvider = true;
			}
			TabletInspectorLine part = requestPart(items[i]);
			// The provider takes this row, and i steps back so the item at i is retried on the
			// next iteration.
			if(placeProvider) {
				if(!isProvider) {
					isProvider = true;
					part = provider;
					i--;
				}
			}
			else if(part == provider && isProvider) {
				continue;
			}
			// Pages are reused by index; a new one is appended only when rows run past the
			// existing pages.
			if(pageCount < myPages.size()) {
				page = myPages.get(pageCount);
			}
			else {
				page = new RsControl();
				myScrolledContainer.addChild(page);
				myPages.add(page);
			}
			// Lines attach lazily on first layout, to the page where they first land.
			if(!part.isAttached()) part.attach(this, page);
			view = part.getView();
			// Hidden lines are skipped without using a row, so later lines move up.
			if(!view.isVisible()) {
				continue;
			}
			if(view.parent == null) {
				throw new RuntimeException("view.parent is null, view=" + view + ", part=" + part + ", attached=" + part.isAttached());
			}
			else if(view.parent != page) {
				view.parent.removeChild(view);
				page.addChild(view);
			}
			if(view instanceof RsControl) ((RsControl)view).validate();
			// Left-aligned with padding, or right-aligned with the same padding for right-to-left
			// locales.
			if(!RsLocale.rtl) view.setX((float)Math.floor(padding));
			else view.setX((float)Math.floor(width - DisplayUtil.hackGetWidth(view) - padding));
			view.setY(y);
			// Row bottom, with a negative height clamped to 0; the next row starts vgap below it,
			// and maxHeight keeps the largest extent for the final page.
			rectHeight = y + (int)Math.max(0, DisplayUtil.hackGetHeight(view));
			y = rectHeight + vgap;
			maxHeight = Math.max(maxHeight, y);

			// A page closes after row rowMax - 1, so each page holds rowMax rows.
			if(rowNumber != rowMax - 1) {
				rowNumber++;
			}
			else {
				// A full page is sized to its last row's bottom; the next page starts at vgap with
				// all myFlowRowCount rows.
				page.setSize(width, rectHeight);
				page.validate();
				rowMax = myFlowRowCount;
				pageCount++;
				y = vgap;
				rowNumber = 0;
			}
		}
	    // The page still open is sized by maxHeight, the largest row end plus vgap reached on any
	    // page.
	    page.setSize(width, maxHeight);
	    page.validate();

		int n2 = myPages.size();
	    // Pages after index pageCount are left from a layout with more rows; they are removed,
	    // with i and n2 adjusted for the shrinking list.
	    for (int i = pageCount + 1; i < n2; i++) {
			RsControl page2 = myPages.get(i);
			myScrolledContainer.removeChild(page2);
			if(myMainPage == page2) {
				D.severeStackTrace("main page removed");
			}
			myPages.remove(i);
			i--;
			n2--;
		}

    	// Cell width and separator match the row width and the layout gap, so swipe positions line
    	// up with the pages.
    	mySwipeController.setCellCount(myPages.size());
	    mySwipeController.setSeparatorWidth(hgap);
	    mySwipeController.setCellWidth(width);

	    HorizontalLayout layout = (HorizontalLayout)myScrolledContainer.getLayout();
	    layout.setGap(hgap);

		myScrolledContainer.invalidate();
		myScrolledContainer.validate();
		// The panel's height is the laid-out content plus the crumb bar placed right under it.
		int requestedHeight = (int)myScrolledContainer.getHeight();
		if(myCrumbBar != null) {
			myCrumbBar.setCount(myPages.size());
			myCrumbBar.setY(myScrolledContainer.getHeight());
			myCrumbBar.setWidth(getWidth());
			myCrumbBar.validate();
			requestedHeight += myCrumbBar.getHeight();
		}

        if(allowClip) {
            myHelperRect.x = 0;
            myHelperRect.y = 0;
            myHelperRect.width = getWidth();
            myHelperRect.height = requestedHeight;
            setClipRect(myHelperRect);
        }
		DisplayUtil.hackSetSize(skin, getWidth(), requestedHeight);
		setSizeInternal(getWidth(), requestedHeight, false);
	}

	private void totalUpdate() {
		String providerId = myMomentModel.location.weather.current.metar.getDataProviderId();
		// Only these two provider ids promote the provider line to the first page.
		myIsProviderOnFrontPage = RsUtil.equal(providerId, "wunderground") || RsUtil.equal(providerId, "owm");
		updateParts();
	}

	private void updateParts() {
		myTemperaturePart.update();
		for(Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {
			TabletInspectorLine part = entry.getValue();
			if(part.isAttached()) part.update();
		}
		// New values can change line sizes, so the panel and its scrolled content are laid out
		// again.
		invalidate();
	}

	private void reflectScrollX(float value) {
		myScrolledContainer.setX((float)Math.floor(value));
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Guarded because invalidate can run while myScrolledContainer is still null.
		if(myScrolledContainer != null) {
			myScrolledContainer.invalidate();
		}
	}

	private TabletInspectorLine requestPart(String name) {
		TabletInspectorLine part = myNameToPart.get(name);
		if(part == null) {
			part = createPart(name);
			myNameToPart.put(name, part);
		}
		return part;
	}

	private TabletInspectorLine createPart(String name) {
		// Needs a public no-argument constructor. A name missing from ourNameToPartClass yields
		// null, and newInstance then throws NullPointerException; instantiation errors are
		// rethrown unchecked.
		Class<?> cls = ourNameToPartClass.get(name);
		try {
			TabletInspectorLine part = (TabletInspectorLine)cls.newInstance();
			return part;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	private EventListener onMomentModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			DeltaEvent de = (DeltaEvent)event;
			MomentModelDelta delta = (MomentModelDelta)de.delta;
			// A location change recomputes provider placement through totalUpdate; weather or day
			// changes only refresh the lines.
			if(delta.all || (delta.location != null)) {
				totalUpdate();
			}
			else if(delta.all || (delta.weather || delta.day)) {
				updateParts();
			}
			
		}
	};
	
	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The refresh is queued on the panel's thread controller rather than run inside the
			// listener.
			getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					updateParts();
				}
			});
		}
	};

	private EventListener onLocaleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Registered only in debug mode; the refresh is queued like the unit change.
			getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					updateParts();
				}
			});
		}
	};

	private EventListener onSwipeScrollX = new EventListener() {

		@Override
		public void onEvent(Event event) {
			reflectScrollX(mySwipeController.getScrollX());
		}
	};

	private EventListener onSwipeIndexChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if(myCrumbBar != null) {
				// The crumb bar marks the page the swipe has selected.
				myCrumbBar.setSelectedIndex(mySwipeController.getSelectedIndex());
			}
		}
	};

    @Override
    protected TextField doGetTemperatureTxt() {
        // Relies on the temperature line's view being a TextField; any other view fails this cast.
        return (TextField)myTemperaturePart.getView();
    }

    static {
		// Every name in myFlowItemsModel and myTvItems needs an entry here for requestPart to
		// succeed.
		ourNameToPartClass.put("location", LocationLine.class);
		ourNameToPartClass.put("wind", WindLine.class);
		ourNameToPartClass.put("description", DescriptionLine.class);
		ourNameToPartClass.put("feelsLike", FeelsLikeLine.class);
		ourNameToPartClass.put("pressure", PressureLine.class);
		ourNameToPartClass.put("humidity", HumidityLine.class);
		ourNameToPartClass.put("visibility", VisibilityLine.class);
		ourNameToPartClass.put("dewPoint", DewPointLine.class);
		ourNameToPartClass.put("updateTime", UpdateTimeLine.class);
		ourNameToPartClass.put("provider", ProviderLine.class);
		ourNameToPartClass.put("sunRiseSet", SunRiseSetLine.class);
		ourNameToPartClass.put("dayLength", DayLengthLine.class);
		ourNameToPartClass.put("moonPhase", MoonPhaseLine.class);
	}
}
