/*
 * Shows one day of the forecast panel as a title above a row holding a weather icon, a temperature
 * label and, for days other than today, a lock sprite. doInit builds these children once. Location
 * changes, activation and invalidateContent set myIsContentInvalid, and the next doLayout rebuilds
 * the content from the host's location weather for this tile's moment and then recolours it from
 * the UI scheme. validateActivity subscribes to location changes and touches only while the tile
 * has a parent and is visible. A press followed by a release while still over the tile moves the
 * host's moment to this tile's day and reports the tap to the host.
 */
package yo.lib.ui.forecastPanel;

import java.util.Date;

import rs.lib.DeviceProfile;
import rs.lib.color.ColorModelConverter;
import rs.lib.color.CtvUtil;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontAtlas;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIcon;

public class DayTile extends RsSkinnedContainer {
	static public int HOLIDAY_RED_DARK = 0xa71b00;


	/**
	 * Gap between the icon and the temperature in the row; doInit reads it once, so it must be set
	 * before init.
	 */
	public float temperatureGap = 8;
	/**
	 * Both font styles are read in doInit to build the labels, so they must be assigned
	 * beforehand.
	 */
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;

    /**
     * When true, the temperature and icon are hidden and the lock sprite is shown instead.
     */
    public boolean limitedDay = false;
    
    public boolean isTomorrow = false;
    /**
     * Chooses the today layout (localised "Today" plus a date text) over the forecast layout; it
     * is read in doInit and on every content update.
     */
    public boolean isToday = false;
    
    public boolean firstTile = false;
	public boolean lastTile = false;
	
	private Weather myWeather;
    private Point myDragStartPoint;

    private TextField myTitleTxt;
	private TextField myTemperatureTxt;
	private HorizontalLayout myHackContentLayout;
	private DisplayObject myLimitedWeatherStub;
	private MovieClip mySkyMc;
	private Moment myMoment;
    private boolean myIsActive = false;
    private DisplayObject mySelectedSkin;  
    private DisplayObjectContainer mySelectedSkinRoundTop;
	private Quad mySelectionUnderline;
	private boolean myIsSelected = false;
	
	/**
	 * Ignores deltas that neither replace everything nor touch the weather; any other delta marks
	 * the content dirty, so the next layout reruns updateContent.
	 */
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
			if(!delta.all && delta.weather == null) return;
			
			myIsContentInvalid = true;
			invalidateAll();
			
		}
	};
	
	/**
	 * The event is flagged transparent before any check, so this happens even when the host is not
	 * interactive. Down, move and up are routed to the touch handlers.
	 */
	private EventListener onMotionSignal = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			RsMotionEvent motion = (RsMotionEvent)event;
			motion.transparent = true;
			
			ForecastPanel host = myHost;
			if(!host.isInteractive()) return;
			
			if(motion.isDown()){
				onTouchBegan(motion);
			}
			else if(motion.isMove()){
				onTouchMove(motion);
			}
			else if(motion.isUp()){
				onTouchEnd(motion);
			}
			
		}
	};
	
	private EventListener onSchemeChange = new EventListener() {

		@Override
		public void onEvent (Event event) {
			updateColor();
		}
	};
	
	private boolean myIsContentInvalid = false;
	private YoNumber myTempYoNumber = new YoNumber();
	private ForecastPanel myHost;
    
	public DayTile(ForecastPanel host){

		// The content is a flow container with a vertical layout, and doInit casts getContent()
		// and its layout back to these types.
		super(new RsFlowContainer(createLayout()));
        myHost = host;
		myMoment = new Moment(null);
        name = "dayTile";
        setInteractive(true);
        buttonMode = true;
	}
	
	@Override
	protected void doDispose () {
		// The location listener is only registered while the tile is active, so it is removed only
		// in that state.
		if(myIsActive){
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();
		
		myWeather = null;
		myHost = null;
		myMoment = null;
	}

	private static VerticalLayout createLayout () {
		VerticalLayout v = new VerticalLayout();
		v.setHorizontalAlign(5);
		v.setVerticalAlign(2);
		return v;
	}
	
	@Override
	protected void doInit () {
		float dpiScale = stage.getUiManager().dpiScale;
		VerticalLayout l = (VerticalLayout)((RsFlowContainer)getContent()).getLayout();
		l.setPaddingTop(myHost.topMargin);

		// The title uses the medium style for the today tile or on TV, and the small style
		// otherwise.
		FontStyle titleStyle = (!(isToday || DeviceProfile.isTv) ? smallFontStyle : mediumFontStyle);
		FontAtlas fontAtlas = stage.getFontAtlas();
		TextField title = new TextField(fontAtlas, titleStyle);
		title.name = "title";
		myTitleTxt = title;
		
		getContent().addChild(title);
		
		HorizontalLayout hackContentLayout = new HorizontalLayout();
		RsFlowContainer hc = new RsFlowContainer(hackContentLayout);
		hc.name = "hc";
		hackContentLayout.setPaddingTop(0);
		hackContentLayout.setPaddingBottom(0);
		float gap = temperatureGap;
		hackContentLayout.setGap(gap);
		hackContentLayout.setVerticalAlign(2);
		myHackContentLayout = hackContentLayout;
		getContent().addChild(hc);
		
		MovieClip mc = new MovieClip(YoLibrary.getThreadInstance().uiAtlas.createTextures("weather_icon"));
		mc.name = "sky_icon";
		mySkyMc = mc;
		hc.addChild(mc);
		
		// The temperature uses the medium style unless this is the today tile on a non-TV device.
		// Off TV, it is therefore the opposite of the title's style.
		FontStyle tempText = (!isToday || DeviceProfile.isTv)?mediumFontStyle:smallFontStyle;
		TextField temperatureTextField = new TextField(fontAtlas, tempText);
		temperatureTextField.name = "temperature";
		myTemperatureTxt = temperatureTextField;
		
		if(isToday && DeviceProfile.isTablet){
			// For example, a dpiScale of 2 gives a pivot of -20.
			myTemperatureTxt.setPivotY((float)Math.floor(-10 * dpiScale));
		}
		
		hc.addChild(temperatureTextField);
		
		// In doLayout the underline is resized to span the tile's full width and is placed at its
		// bottom.
		mySelectionUnderline = new Quad();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(6 * dpiScale);
		
		// Only non-today tiles get the stub; updateForecastTile dereferences it, and that method
		// runs only for those tiles.
		if(!isToday){
			myLimitedWeatherStub = createLimitedWeatherStub();
			hc.addChild(myLimitedWeatherStub);
		}
		
		myIsContentInvalid = true;
		invalidateAll();
	}
	
	/**
	 * Forces updateContent on the next layout without invalidating the skin.
	 */
	public void invalidateContent(){
		myIsContentInvalid = true;
		invalidate();
	}
	
	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		validateActivity();
		
		// The scheme listener lives exactly as long as the tile is on a stage and recolours both
		// labels and the icon.
		UiManager uim = stage.getUiManager(); 
		uim.onSchemeChange.add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved () {
		UiManager uim = stage.getUiManager(); 
		uim.onSchemeChange.remove(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}
	
	@Override
	public void setVisible (boolean value) {
		// Returning early on an unchanged value keeps validateActivity from running redundantly.
		if(isVisible() == value) return;
		super.setVisible(value);
		validateActivity();
	}
	
	/**
	 * The tile is active exactly while it has a parent and is visible, and work happens only on a
	 * transition. Activating forces a content refresh, because location changes made while
	 * inactive were never received.
	 */
	private void validateActivity () {
		boolean value = parent != null && isVisible(); 
		if(myIsActive == value) return;
		myIsActive = value;
		
		if(value){
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			myIsContentInvalid = true;
			invalidateAll();
		}
		else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
		
	}

	public void startTouchListening(){
		onMotion.add(onMotionSignal);
	}
	
	public void stopTouchListening(){
		onMotion.remove(onMotionSignal);
	}

	private void onTouchBegan (RsMotionEvent e) {
		myDragStartPoint = new Point(e.getX(), e.getY());
		setPressed(true);
	}

	private void onTouchMove (RsMotionEvent e) {
		if(myDragStartPoint == null){
		}
	}

	private void onTouchEnd (RsMotionEvent e) {
		// Only a press that began on this tile and was not cancelled by dragged() can complete.
		if(!myIsPressed) return;
		
		setPressed(false);
        // The host is informed before the action runs, and the action runs only if the release is
        // still over the tile.
        myHost.updateTileVisibility(this);
		if(isHit()){
			action();
		}
	}
	
	@Override
	public void dragged () {
		super.dragged();
		// stop reacting on touches since this is dragging
		setPressed(false);
	}
	
	@Override
	public void validate () {
		// Invisible tiles skip validation, so their invalid flags persist until they become
		// visible again.
		if(!isVisible()) return;
		super.validate();
	}
	
	@Override
	protected void doLayout () {
		if(myIsContentInvalid){
			// The flag is cleared before updating, so an invalidation raised during the update is
			// not lost.
			myIsContentInvalid = false;
			updateContent();
		}
		
		// The underline is placed at the bottom; for example, a tile height of 100 with a 6-pixel
		// underline gives y 94.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());

		updateColor();
		super.doLayout();
	}
	
	private void updateColor () {
		// updateColor is also reached from the scheme listener, and it needs the stage's UI
		// manager.
		if(stage == null) return;
		
		UiManager uim = stage.getUiManager();
		Date date = myMoment.requestLocalTime();
		TextField tf = myTitleTxt;
		int color = uim.getSchemeInt("minorColor");
		int baseColor = uim.getSchemeInt("backgroundColor");
		
		float alpha = uim.getSchemeFloat("alpha");
		
		// Weekend titles end up in the fixed colour 0xffcc95; focus still overrides this below.
		if(TimeUtil.isWeekend(date)){
			ForecastPanel host = myHost;
			ColorModelConverter.colorToHsl(baseColor, host.tempHsl);
			host.tempHsl.getL();
			ColorModelConverter.colorToHsl(color, host.tempHsl);
			host.tempHsl.setH(0);
			host.tempHsl.setS(0.5f);
			ColorModelConverter.hslToColor(host.tempHsl);

			color = 0xffcc95;
		}
		
		if(myIsFocused){
			color = focusedColor;
			alpha = 1;
		}
		
		tf.setColor(color);
		tf.setAlpha(alpha);
		
		tf = myTemperatureTxt;
		color = uim.getSchemeInt("minorColor");
		alpha = uim.getSchemeFloat("alpha");
		if(myIsFocused){
			color = focusedColor;
			alpha = 1;
		}
		tf.setColor(color);
		tf.setAlpha(alpha);
		
		mySkyMc.setColor(0xffffff);
		// The icon stays white at 90% of the scheme alpha; for example, an alpha of 0.8 gives
		// 0.72.
		mySkyMc.setAlpha(uim.getSchemeFloat("alpha") * 0.9f);
	}

	@Override
	protected DisplayObject doPickSkin () {
        // A pressed or a selected tile uses the selected skin. Focus takes priority, and each case
        // falls back to the next when its skin is null.
        boolean isSelected = myIsPressed || myIsSelected;

        DisplayObject skin;
        if(myIsFocused && myFocusedSkin != null){
            skin = myFocusedSkin;
        }
        else if(isSelected && mySelectedSkin != null){
            skin = mySelectedSkin;
        }
        else {
            skin = myDefaultSkin;
        }

		return skin;
	}
	
	private void action () {
		// The today tile puts the host moment back to live time; any other tile sets the host
		// moment's local day to this tile's local time. apply() commits either change before the
		// host is notified.
		if(isToday){
			myHost.getMoment().goLive();
			myHost.getMoment().apply();
		}
		else {
			myHost.getMoment().setLocalDay(getMoment().requestLocalTime());
			myHost.getMoment().apply();
		}
        myHost.onTileTap(this);
    }
	
	private void updateContent () {
		if(isToday){
			updateTodayTile();
		}
		else {
			updateForecastTile();
		}
	}
	
	private void updateTodayTile () {
		float dpiScale = stage.getUiManager().dpiScale;
		
        myTitleTxt.setText(RsLocale.get("Today"));
		
		Date localTime = myMoment.requestLocalTime();
		
		TextField tf = myTemperatureTxt;
		
		String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
		// The date text is built from the two-letter day name indexed by Date.getDay() (0 is
		// Sunday), the short month name indexed by the zero-based getMonth(), and the day of the
		// month. It reuses the temperature field, and the icon is hidden.
		String tt = TimeUtil.formatDateTextParts(TimeLocale.getTwoLetterDayNames().get(localTime.getDay()), TimeLocale.getShortMonthNames().get(localTime.getMonth()), localTime.getDate() + "", lang);
		HorizontalLayout hl = myHackContentLayout; 
		
		hl.setPaddingTop(5 * dpiScale);
		
		tf.setX(0);
		tf.setText(tt);
		
		mySkyMc.setVisible(false);
		((RsControl)tf.parent).invalidate();	
		getContent().invalidate();
	}
	
	private void updateForecastTile () {
		ForecastWeather weather = myHost.getLocation().weather.forecast;
		
		myWeather = null;
		// With no point covering this tile's GMT time, myWeather stays null, so the icon is hidden
		// and the temperature becomes NaN.
		WeatherPoint forecastPoint = weather.findForecastPointForGmt(myMoment.requestGmt());
		if(forecastPoint != null){
			myWeather = forecastPoint.getWeather();
		}
		
		Date localTime = myMoment.requestLocalTime();
		
		myTitleTxt.setText(formatTitle(localTime));
		
		updateTemperatureLabel(forecastPoint);
		
		updateSkyImage();

		myLimitedWeatherStub.setVisible(limitedDay);
		getContent().invalidate();

		((RsFlowContainer)myLimitedWeatherStub.parent).invalidate();
	}
	
	private void updateTemperatureLabel (WeatherPoint forecastPoint) {
		boolean isVisible = true;
		
		TextField temperatureTextField = myTemperatureTxt;
		
		float temperature = findForecastTemperature(forecastPoint);
		// The label is hidden when there is no temperature (NaN) or the day is limited.
		isVisible = !Float.isNaN(temperature) && !limitedDay;
		temperatureTextField.setVisible(isVisible);
		
		if(isVisible){
			String dLabel = UnitManager.geti().formatAspect("temperature", temperature, false);
			
			UnitManager unitManager = UnitManager.geti();
			
			// The degree sign is appended only when the unit system does not show a plus sign.
			if(!unitManager.getUnitSystem().showPlusSign()){
				dLabel += "°";
			}
			
			temperatureTextField.setText(dLabel);
			((RsControl)temperatureTextField.parent).invalidate();
		}
	}

	private float findForecastTemperature (WeatherPoint forecastPoint) {
		float result = Float.NaN;
		// Limited days always yield NaN.
		if(limitedDay) return result;
		
		if(forecastPoint != null && forecastPoint.getWeather() != null){
			
			// A single scratch number is reused on every call.
			YoNumber t = myTempYoNumber;
			
			t.setNumber(forecastPoint.getWeather().temperature);
			
			// With a following point, the value moves toward the next temperature by the elapsed
			// fraction. For example, a start of 12:00, an end of 15:00 and a tile time of 13:00
			// give f = 1/3.
			if(forecastPoint.getNext() != null){
				long t0 = forecastPoint.getStart().getTime();
				long t1 = forecastPoint.getEnd().getTime();
				long now = myMoment.requestGmt().getTime();
				// share of the current point's interval already elapsed
				float f = (float)(now - t0) / (t1 - t0);
				

				t.interpolate(forecastPoint.getNext().getWeather().temperature, f);
			}
			
			result = t.getValue();
		}
		
		return result;
	}
	
	private void updateSkyImage () {
		boolean isVisible = true;
		boolean isValidWeather = (!limitedDay && myWeather != null);
			
		MovieClip mc = mySkyMc;
		
		if(!isValidWeather){
			mc.setVisible(false);
		}
		else {
			// The icon frame is picked for daytime; an UNSUPPORTED frame hides the icon instead of
			// showing it.
			int frame = YoLibrary.getThreadInstance().getWeatherIconPicker().pickForDayTime(myWeather, false);
			
			isVisible = frame != WeatherIcon.UNSUPPORTED;
			
			mc.setVisible(isVisible);
			
			if(isVisible){
				mc.gotoAndStop(frame);
				((RsControl)mc.parent).invalidate();
			}
		}
	}

	private DisplayObject createLimitedWeatherStub(){
		Sprite s = new Sprite(YoLibrary.getThreadInstance().uiAtlas.createTexture("lock"));
		// The colour matrix comes from the stage thread instance's field v and is
		// alpha-transformed with 0.2 before being applied to the lock sprite.
		float[] m = Stage.getThreadInstance().v;
		CtvUtil.alphaTransform(m, 0.2f);
		s.setColorTransform(m);
		return s;
	}

	private String formatTitle (Date time) {
		
		return TimeUtil.formatDateShort(time, RsLocale.getLocaleLang(RsLocale.getLocale()));
	}
	
	public Moment getMoment () {
		return myMoment;
	}

	/**
	 * The underline is visible only while the tile is not selected. invalidateAll also re-picks
	 * the skin, so the selected skin appears.
	 */
	public void setSelected (boolean selected) {
		if(myIsSelected == selected) return;
		myIsSelected = selected;
		
		mySelectionUnderline.setVisible(!selected);
		
		invalidateAll();
	}

	public boolean getSelected(){
		return myIsSelected;
	}
	
	/**
	 * Changing the selected skin triggers a skin re-pick through doPickSkin.
	 */
	public void setSelectedSkin (DisplayObject skin) {
		if(mySelectedSkin == skin) return;
		mySelectedSkin = skin;
		invalidateSkin();
	}
	
	public void setSelectedSkinRoundTop (DisplayObjectContainer skin) {
		if(mySelectedSkinRoundTop == skin) return;
		mySelectedSkinRoundTop = skin;
		invalidateSkin();
	}

	public TextField getTitleLabel () {
		return myTitleTxt;
	}

	public TextField getTemperatureLabel () {
		return myTemperatureTxt;
	}
	
	@Override
	public void setFocused (boolean value) {
		// The base focus change happens first, and then the host is told of the new focus state.
		super.setFocused(value);
		myHost.afterTileFocused(value);
	}
}
