/*
 * Shows a phone-sized weather inspector as horizontally swiped pages. The first page has a fixed
 * header of time, temperature and wind parts, followed by a two-column flow of detail parts that
 * fills the rest of that page and spills onto further pages. Flow parts are created by name
 * through reflection, cached, and moved between pages as doLayout reflows them. Model, unit and
 * locale events refresh the parts through updateParts, which ends with invalidate(). doLayout then
 * recomputes positions, page sizes and the swipe controller's cell count. Listeners are added in
 * doInit and doStageAdded and removed in doBeforeChildrenDispose and doStageRemoved.
 */
package yo.lib.ui.inspector.phone;

import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.RsSystemContext;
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

public class PhoneInspector extends Inspector {
	public int fontColor = FONT_COLOR;
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	private RsControl myMainPage;
	public static final float HGAP = 8;
	public static final int FONT_COLOR = 0xffffff;
	/**
	 * Order here is the on-page flow order, and each name needs an entry in ourNameToPartClass for
	 * createPart.
	 */
	static private String[] myFlowItemsModel = new String[] { 
		"description", "feelsLike", "pressure", "humidity", "visibility", "dewPoint", "updateTime", "provider", "sunRise", "sunSet", "dayLength", "moonPhase"
	};
	static private Map<String, Class<?>> ourNameToPartClass = new HashMap<String, Class<?>>();
	/**
	 * Flow parts created so far, kept across layouts so a view can be moved between pages instead
	 * of rebuilt.
	 */
	private Map<String, PhoneInspectorPart> myNameToPart = new HashMap<String, PhoneInspectorPart>();
	/**
	 * Header band height, 80 scaled by dpi; the first page's flow begins this far down and the
	 * wind part takes this height.
	 */
	private int myHeaderHeight;
	private TimePart myTimePart;
	private TemperaturePart myTemperaturePart;
	private WindPart myWindPart;
	/**
	 * Rows of myFlowRowCount used by the header, so the first page holds 4 - 2 = 2 flow rows of
	 * two cells each.
	 */
	private static final int HEADER_ROW_COUNT = 2;
	static {
		ourNameToPartClass.put("description", DescriptionPart.class);
		ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
		ourNameToPartClass.put("pressure", PressurePart.class);
		ourNameToPartClass.put("humidity", HumidityPart.class);
		ourNameToPartClass.put("visibility", VisibilityPart.class);
		ourNameToPartClass.put("dewPoint", DewPointPart.class);
		ourNameToPartClass.put("updateTime", UpdateTimePart.class);
		ourNameToPartClass.put("provider", ProviderPart.class);
		ourNameToPartClass.put("sunRise", SunrisePart.class);
		ourNameToPartClass.put("sunSet", SunsetPart.class);
		ourNameToPartClass.put("dayLength", DayLengthPart.class);
		ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
	}

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
		name = "PhoneInspector";
		myFlowRowCount = 4;
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		float dpi = stage.getUiManager().dpiScale;
		((HorizontalLayout)myScrolledContainer.getLayout()).setPadding(HGAP * dpi);
		mySwipeController.onScrollX.add(onSwipeScrollX);
		mySwipeController.onIndexChange.add(onSwipeIndexChange);
		mySwipeController.setSelectedIndex(0);
		mySwipeController.setPageCellCount(1);
		mySwipeController.setEdgeWidth(0);
		
		// The main page is the first entry of myPages, so doLayout's flow fills it first, below
		// the header.
		myMainPage = createMainPage();
		myPages.add(myMainPage);
		myScrolledContainer.addChild(myMainPage);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		if(mySwipeController != null) {
			mySwipeController.onIndexChange.remove(onSwipeIndexChange);
			mySwipeController.onScrollX.remove(onSwipeScrollX);
			mySwipeController.stopTouchListening();
		}
		
		// Only flow parts are detached here, and the cache is cleared, so a later layout would
		// create fresh parts.
		for (Map.Entry<String, PhoneInspectorPart> entry : myNameToPart.entrySet()) {
			PhoneInspectorPart part = entry.getValue();
			if(part.isAttached())
				part.detach();
		}
		myNameToPart.clear();
		
		super.doBeforeChildrenDispose();
	}

	private RsControl createMainPage() {
		float dpi = stage.getUiManager().dpiScale;
		
		RsControl container = new RsControl();
		
		myHeaderHeight = (int)(80 * dpi);
		
		myTimePart = new TimePart();
		myTimePart.attach(this, container);
		
		myTemperaturePart = new TemperaturePart();
		myTemperaturePart.attach(this, container);
		
		myWindPart = new WindPart();
		myWindPart.attach(this, container);
		
		return container;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		// Each subscription has a matching removal in doStageRemoved, and the locale one sits
		// under the same D.debug check on both sides.
		myMomentModel.onChange.add(onMomentModelChange);
		
		UnitManager.geti().onChange.add(onUnitSystemChange);

		if (D.debug)			
			RsLocale.onChange.add(onLocaleChange);
		
		totalUpdate();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.remove(onMomentModelChange);
		
		UnitManager.geti().onChange.remove(onUnitSystemChange);
		
		if (D.debug)			
			RsLocale.onChange.remove(onLocaleChange);
		
		super.doStageRemoved();
	}

	@Override
	protected void doSchemeChange() {
		// The time part gets no scheme change here, and flow parts get it only while attached.
		myTemperaturePart.onSchemeChange();
		myWindPart.onSchemeChange();
		
		for (Map.Entry<String, PhoneInspectorPart> entry : myNameToPart.entrySet()) {
			PhoneInspectorPart part = entry.getValue();
			if(part.isAttached())
				part.onSchemeChange();
		}
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage dpi and the header built in doInit, so it returns early until
		// both exist.
		if(stage == null)
			return;
		if (myMainPage == null)
			return;

		float stage_dpi = stage.getUiManager().dpiScale;

		float HGAP = PhoneInspector.HGAP * stage_dpi;
		float VGAP = 20 * stage_dpi;
		// Side gaps come off both edges: at dpi 2 and getWidth() 400, HGAP is 16 and width is 368.
		float width = getWidth() - 2 * HGAP;

		float localHostWeatherHeight = 0;
		
		float x = 0;
		float y = localHostWeatherHeight;

		float timeWidth = 0;
		// A 12-hour clock gets the wider time box, 195 instead of 145 scaled pixels.
		if(!RsSystemContext.geti().getTimeFormat().is24Clock()){
	    	timeWidth = 195 * stage_dpi;	    		
	    }
	    else {
	    	timeWidth = 145 * stage_dpi;		    	
	    }
	    float timeHeight = 54 * stage_dpi;
	    DisplayUtil.hackSetSize(myTimePart.getView(), timeWidth, timeHeight);
	    myTimePart.getView().setX((float) Math.floor(x));
	    myTimePart.getView().setY((float) Math.floor(0));

		{
			float sizeTopLowerReserve = 165 * stage_dpi;

		    float headerHeight = 0;
		    
			float x2 = width / 2 - DisplayUtil.hackGetWidth(myTemperaturePart.getView()) / 2;
			DisplayUtil.hackGetHeight(myTemperaturePart.getView());
			float y2 = headerHeight - 8 * stage_dpi;
			DisplayObject v = myTemperaturePart.getView();
			if(v.parent == myMainPage) {				
				v.setX((float) Math.floor(x2));
				v.setY((float) Math.floor(y2));
			}

			float windHeight = myHeaderHeight; 
			{
				// Wind width is half of what is left after a 165-pixel scaled reserve, e.g. (400 -
				// 330) / 2 = 35 at dpi 2. The view is validated before its width is read for right
				// alignment.
				DisplayUtil.hackSetSize(myWindPart.getView(), (getWidth() - sizeTopLowerReserve) / 2, myHeaderHeight);
				DisplayUtil.hackValidate(myWindPart.getView());
				x2 = width - DisplayUtil.hackGetWidth(myWindPart.getView()); 
			    myWindPart.getView().setX( (float) Math.floor(x2));
			    myWindPart.getView().setY( (float) Math.floor(0));
			}
			y = windHeight;
		}
		
		{
			float currentY = y;
			int gap = (int)(8*stage_dpi);
			
			// The first page gets myFlowRowCount 4 minus the 2 header rows, plus one row when the
			// provider sits on the front page.
			int absoluteRowCount = myFlowRowCount - HEADER_ROW_COUNT;

			int currentRowCount = myIsProviderOnFrontPage ? absoluteRowCount+1 : absoluteRowCount;
			int rowIndex = 0;
			int cellIndex = 0;
			int rowHeight = 0;
			int pageIndex = 0;
			float rowY = 0;
			
			PhoneInspectorPart providerPart = requestPart("provider");
			
			int n = myFlowItemsModel.length;
			boolean isProviderPartAttached = false;
			RsControl page = null;
			// Cells fill left then right, and a page closes when its row count is reached. With
			// the provider on the front page, dewPoint reaches row 2 cell 1 in provider mode. i is
			// stepped back, the provider takes that cell and the page closes. dewPoint then starts
			// page 1, and the provider's own slot is skipped later. Otherwise page 0 gets the
			// first four names and page 1 the other eight.
			for (int i=0;i<n;i++) {
				// the provider part takes the last cell of the front page when it is shown there
				boolean isProviderMode = myIsProviderOnFrontPage && pageIndex == 0 && rowIndex == currentRowCount - 1 && cellIndex == 1;
				
				PhoneInspectorPart part = requestPart(myFlowItemsModel[i]);
				if(!isProviderMode && (part == providerPart) && isProviderPartAttached)
					continue;
				
				if(isProviderMode) {
					if(!isProviderPartAttached) {
						i--;
						isProviderPartAttached = true;
						part = providerPart;
					}
				}

				if(pageIndex < myPages.size()) {
					page = myPages.get(pageIndex);
				}
				else {
					page = new RsControl();
					myScrolledContainer.addChild(page);
					myPages.add(page);
				}
				
				if(!part.isAttached()) {
					part.attach(this, page);					
				}
				
				DisplayObject view = part.getView();
				// A view left on another page, as when the provider moves on or off the front
				// page, is reparented here.
				if(view.parent != page) {
					view.parent.removeChild(view);
					page.addChild(view);
				}
				
				if(view instanceof RsControl)
					((RsControl)view).validate();

				if(cellIndex == 0) {
					view.setX( (float) Math.floor(HGAP));					
				}
				else {
					view.setX( (float) Math.floor(width - DisplayUtil.hackGetWidth(view) - HGAP));					
				}
				
				view.setY(currentY);

				rowHeight = (int) Math.max(rowHeight, DisplayUtil.hackGetHeight(view));
				
				cellIndex++;
				// A row is as tall as its taller view, and the next row starts one gap below it.
				if(cellIndex == 2) {
					rowIndex++;
					cellIndex = 0;
					rowY = currentY + rowHeight;
					currentY = rowY + gap;
				    rowHeight = 0;						
				}
				
				// A full page is sized to its last row's bottom; later pages get all
				// myFlowRowCount rows and start one gap from the top.
				if(rowIndex == currentRowCount) {
					page.setSize(width, rowY);
					page.validate();

					rowIndex = 0;
					currentRowCount = myFlowRowCount;
					pageIndex++;
				    rowY = 0;
				    currentY = gap;
				}
			}
			// A partly filled last page is sized to include its open row.
			if(rowIndex != 0 || cellIndex != 0) {
				page.setSize(width, rowHeight + currentY);
				page.validate();
			}
			int nPages = myPages.size();
			while(n < nPages) {
				RsControl pageToRemove = myPages.get(n);
				myScrolledContainer.removeChild(pageToRemove);
				myPages.remove(n);
				nPages--;
			}
		}
		
		((HorizontalLayout)myScrolledContainer.getLayout()).setGap(VGAP);
		// Cell width and separator match the page width and layout gap, so swipe positions line up
		// with the pages built above.
		mySwipeController.setSeparatorWidth(VGAP);
		mySwipeController.setCellWidth(getWidth() - 2 * HGAP);
		myScrolledContainer.invalidate();
		mySwipeController.setCellCount(myPages.size());
		myScrolledContainer.validate();
		int height = (int)myScrolledContainer.getHeight();
		
		int og_gap = (int) (8 * stage_dpi);
		int scrollRectHeight = 0;
		
		// The total height adds the crumb bar below the pages, or a scaled 8-pixel gap when there
		// is none.
		if(myCrumbBar != null)
		{	
			myCrumbBar.setCount(myPages.size());
			myCrumbBar.setY(myScrolledContainer.getHeight());
			myCrumbBar.setWidth(getWidth());
			myCrumbBar.validate();
			scrollRectHeight = (int) (scrollRectHeight + myCrumbBar.getHeight());
		}
		else
		{
			scrollRectHeight += og_gap;
		}
		
		if(allowClip)
		{
			myHelperRect.y = 0;
			myHelperRect.x = 0;
			myHelperRect.width = getWidth();
			myHelperRect.height = height + scrollRectHeight;

			
			setClipRect(myHelperRect);
		}
		
		DisplayUtil.hackSetSize(skin, getWidth(), height + scrollRectHeight);
		
		float contentHeight = height + scrollRectHeight;
		setSizeInternal(getWidth(), contentHeight, false);	

	}
	
	private void totalUpdate () {
		String providerId = myMomentModel.location.weather.current.metar.getDataProviderId();
		// Only these two provider ids put the provider part on the front page; doLayout reads this
		// flag when placing it.
		myIsProviderOnFrontPage = RsUtil.equal(providerId, "wunderground") || RsUtil.equal(providerId, "owm");
		updateParts();
	}
	
	private void updateParts() {
		// The time part is not refreshed here; invalidate() then requests a new layout with the
		// refreshed part sizes.
		myTemperaturePart.update();
		myWindPart.update();

		for (Map.Entry<String, PhoneInspectorPart> entry : myNameToPart.entrySet()) {
			PhoneInspectorPart part = entry.getValue();
			if(part.isAttached())
				part.update();
		}
		
		invalidate();
	}

	private EventListener onMomentModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)((DeltaEvent) e).delta;
			// A location change can switch the provider, so it reruns totalUpdate; weather or day
			// changes only refresh the parts.
			if(delta.all || (delta.location != null)) {
				totalUpdate();
			} 
			else {
				if(delta.all || delta.weather || (delta.day)) {
		        	updateParts();
				}
			}
		}
	};

	private EventListener onUnitSystemChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// The refresh runs later from the inspector's thread controller queue, not inside the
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
		public void onEvent(Event e) {
			getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					updateParts();
				}
			});
		}
	};

	private EventListener onSwipeScrollX = new EventListener () {

		@Override
		public void onEvent(Event e) {
			reflectScrollX(mySwipeController.getScrollX());
		}
	};

	private EventListener onSwipeIndexChange = new EventListener () {

		@Override
		public void onEvent(Event e) {
			if(myCrumbBar != null)
				myCrumbBar.setSelectedIndex(mySwipeController.getSelectedIndex());
		}
	};
	
	public TextField createSimpleTextField() {
		return createSimpleTextField("");
	}

	public TextField createSimpleTextField(String text) {
		TextField t = new TextField(fontStyle);
		t.setColor(fontColor);
		return t;
	}

	private void reflectScrollX(float scrollX) {
		float hgap = HGAP * stage.getUiManager().dpiScale;
		myScrolledContainer.setX((float)Math.floor(hgap + scrollX));
	}

	private PhoneInspectorPart requestPart(String name) {

		// Each name's part is created once and reused until doBeforeChildrenDispose clears the
		// cache.
		PhoneInspectorPart part = myNameToPart.get(name);
		if(part == null)
		{
		    part = createPart(name);
		    myNameToPart.put(name, part);
		}
		return part;
	}
	
	private PhoneInspectorPart createPart(String name) {
		// A name missing from the map gives a NullPointerException here; reflection failures are
		// rethrown unchecked.
		Class<?> clss = ourNameToPartClass.get(name);
		try {
			return (PhoneInspectorPart) clss.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}		

	}

	@Override
	protected TextField doGetTemperatureTxt () {
	    return (TextField) myTemperaturePart.getView();
	}
	
}
