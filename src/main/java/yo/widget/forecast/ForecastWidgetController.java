/*
 * Renders a forecast widget with a live tile for today plus nine day tiles, each flanked by two
 * gap views, and turns taps on them into moment and selection changes. doUpdateRemoteViews
 * resolves the location, fills each tile and its gaps with a background tinted by selection, and
 * attaches a broadcast PendingIntent carrying the location and day. TimeBarController then draws
 * its part before the views are pushed. The broadcasts return through onReceive, which moves the
 * shared moment, publishes the selection through the host's selection controller and launches the
 * app when a tap changes nothing. Moment model changes redraw the views through
 * onMomentModelChange.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class ForecastWidgetController extends WidgetController {
	/**
	 * Colors are RGB without alpha; the opaque alpha byte is ORed in when they are applied as a
	 * color filter.
	 */
	public static final int BACKGROUND = 0x02192e;
    public static final int SELECTED_BACKGROUND = 0x3D5161;
    private TimeBarController myTimeBarController;

	/**
	 * Two gaps per tile: tile i uses GAPS[2i] and GAPS[2i+1], so the 20 entries match the 10
	 * DAY_TILES.
	 */
	private static final int[] GAPS = new int[]{
		R.id.gap0, R.id.gap1,
		R.id.gap2, R.id.gap3,
		R.id.gap4, R.id.gap5,
		R.id.gap6, R.id.gap7,
		R.id.gap8, R.id.gap9,
		R.id.gap10, R.id.gap11,
		R.id.gap12, R.id.gap13,
		R.id.gap14, R.id.gap15,
		R.id.gap16, R.id.gap17,
		R.id.gap18, R.id.gap19};
	

	/**
	 * Index 0 is the live tile; DAY_NAMES, DAY_TEMPERATURES and DAY_WEATHER_ICONS share this
	 * indexing and length.
	 */
	private static final int[] DAY_TILES = new int[]{
		R.id.live,
		R.id.day1,
		R.id.day2,
		R.id.day3,
		R.id.day4,
		R.id.day5,
		R.id.day6,
		R.id.day7,
		R.id.day8,
		R.id.day9};
			
	private static final int[] DAY_NAMES = new int[]{
		R.id.today_name,
		R.id.day1_name,
		R.id.day2_name,
		R.id.day3_name,
		R.id.day4_name,
		R.id.day5_name,
		R.id.day6_name,
		R.id.day7_name,
		R.id.day8_name,
		R.id.day9_name};
	
	private static final int[] DAY_TEMPERATURES = new int[]{
		R.id.live_temperature,
		R.id.day1_temperature,
		R.id.day2_temperature,
		R.id.day3_temperature,
		R.id.day4_temperature,
		R.id.day5_temperature,
		R.id.day6_temperature,
		R.id.day7_temperature,
		R.id.day8_temperature,
		R.id.day9_temperature};

	private static final int[] DAY_WEATHER_ICONS = new int[]{
		R.id.live_weather_icon,
		R.id.day1_weather_icon,
		R.id.day2_weather_icon,
		R.id.day3_weather_icon,
		R.id.day4_weather_icon,
		R.id.day5_weather_icon,
		R.id.day6_weather_icon,
		R.id.day7_weather_icon,
		R.id.day8_weather_icon,
		R.id.day9_weather_icon};
	
	/**
	 * RGB only; updateDayTile adds the opaque alpha byte.
	 */
	private static int HOLIDAY_RED = 0xf7665e;
	
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateRemoteViews();
		}
	};
	
	private EventListener onWidgetSelectionChange = new EventListener() {
		public void onEvent(Event event) {
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			Moment moment = myModel.getMomentModel().moment;
			Location location = myModel.getLocation();
			// For a matching location the selected moment is copied; for any other location this
			// widget's moment goes back to live time and is applied.
			if (RsUtil.equal(location.getLocationId(), e.locationId) || RsUtil.equal(location.getResolvedId(), e.locationId)) {
				moment.assign(e.moment);
			}
			else {
				moment.goLive();
				moment.apply();
			}
		}
	};

	public ForecastWidgetController(Context context, WidgetInfo info){
		super(context, info);
        myTimeBarController = new TimeBarController(context, myModel);
	}

	@Override
	protected void doStart() {
		updateRemoteViews();
		myModel.getMomentModel().onChange.add(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.add(onWidgetSelectionChange);
	}

	@Override
	protected void doDispose() {
		myModel.getMomentModel().onChange.remove(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.remove(onWidgetSelectionChange);
	}

	protected void doUpdateRemoteViews() {
		String id = myModel.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// Without location info nothing is drawn and the previous views stay on screen.
		if (info == null) {
			D.severe("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
			return;
		}

		RemoteViews views = new RemoteViews(myContext.getPackageName(), R.layout.forecast_widget_layout);

		// todayDate anchors the day tiles; selectionDate decides which tile is highlighted.
		Date todayDate = myModel.getMomentModel().moment.requestTodayDate();
        Moment selectedMoment = myModel.getMomentModel().moment;
		Date selectionDate = selectedMoment.requestLocalTime();
		// One Date is reused across iterations; its value at the end of each pass is what that
		// tile's PendingIntent encodes.
		Date date = new Date();
		for (int i = 0; i < DAY_TILES.length; i++) {
			int tileId = DAY_TILES[i];
			PendingIntent pendingIntent = null;
			boolean selected = false;
			
			if (tileId == R.id.live) {
				selected = selectedMoment.isToday();
				updateLiveTile(views, info);
			}
			else {
				// 15:00 of the i-th day after today
				date.setTime(TimeUtil.getDateMs(todayDate) + 15*3600*1000 + i*24*3600*1000);
				updateDayTile(views, info, i, date);				
				// A day tile is highlighted when it falls on the same day as the selected moment.
				selected = TimeUtil.getDayDelta(date, selectionDate) == 0;
			}
			// The live tile passes a null date, while day tiles carry their 15:00 date.
			if (tileId == R.id.live) pendingIntent = createDayPendingIntent(views, info, null);
			else pendingIntent = createDayPendingIntent(views, info, date);
			
			// Alpha comes from the shared widget settings; a selected day tile is raised to at
			// least 0.37, so 0.2 becomes 0.37 and setAlpha receives (int)(255*0.37) = 94. The live
			// tile is exempt.
			float alpha = Host.geti().getModel().getWidgetInfos().getBackgroundAlpha();
			int color = BACKGROUND;
			if (selected) {
				color = SELECTED_BACKGROUND;
				if (tileId != R.id.live && alpha < 0.37f) alpha = 0.37f; 
			}
			
			views.setImageViewResource(tileId, R.drawable.widget_rect_background);
			views.setInt(tileId, "setAlpha", (int)(0xff*alpha));
			// Tile and both gaps get the same tint and click target, so the whole column looks and
			// reacts as one.
			views.setInt(tileId, "setColorFilter", 0xff000000 | color);
			views.setOnClickPendingIntent(tileId, pendingIntent);
			
			int gapId = GAPS[i*2];
			views.setImageViewResource(gapId, R.drawable.widget_rect_background);
			views.setInt(gapId, "setAlpha", (int)(0xff*alpha));
			views.setInt(gapId, "setColorFilter", 0xff000000 | color);
			views.setOnClickPendingIntent(gapId, pendingIntent);
			
			gapId = GAPS[i*2+1];
			views.setImageViewResource(gapId, R.drawable.widget_rect_background);
			views.setInt(gapId, "setAlpha", (int)(0xff*alpha));
			views.setInt(gapId, "setColorFilter", 0xff000000 | color);
			views.setOnClickPendingIntent(gapId, pendingIntent);
		}

        // Draws into the same views after the tiles, before they are pushed.
        myTimeBarController.update(views);

		AppWidgetManager manager = AppWidgetManager.getInstance(myContext);
		manager.updateAppWidget(this.getId(), views);
	}

	private void updateLiveTile(RemoteViews views, LocationInfo info) {
		views.setTextViewText(R.id.today_name, RsLocale.get("Today"));
		views.setTextViewText(R.id.location_name, info.getName());
	}
	
	/**
	 * Finds the forecast point covering 15:00 local on the tile's day and fills its name,
	 * temperature, visibility and icon.
	 */
	private void updateDayTile(RemoteViews views, LocationInfo info, int dayIndex, Date date) {
		Location location = myModel.getLocation();
		ForecastWeather forecast = location.weather.forecast;

		float timeZone = location.getInfo().getTimeZone();
		Date gmt = TimeUtil.clone(date);
		TimeUtil.floorToDate(gmt);
		// Local 15:00 becomes GMT by subtracting the zone offset from the floored date: with
		// timeZone 3 this is 12:00 GMT, with -5.5 it is 20:30 GMT.
		gmt.setTime(gmt.getTime() + (long)((15 - timeZone) * 3600000));
		
		WeatherPoint p = forecast.findForecastPointForGmt(gmt);
		boolean show = false;
		// With no forecast point no view of this tile is set, so it shows the layout's defaults.
		if (p != null) {
			Weather weather = p.getWeather();
			YoNumber temp = new YoNumber();
			temp.setValue(weather.temperature.getValue());
			if (p.getNext() != null) { // interpolate between 2 points
				// Linear interpolation toward the next point by the elapsed fraction of this
				// point's span: a point from 12:00 to 18:00 with gmt at 15:00 gives t = 0.5.
				float t = (float)(gmt.getTime() - p.getStart().getTime()) / (p.getEnd().getTime() - p.getStart().getTime());
				temp.interpolate(p.getNext().getWeather().temperature, t);
			}

			
			// Tiles day1 to day4 are always shown; later ones only when weather data is present,
			// otherwise they are GONE.
			show = dayIndex < 5 || (weather != null && weather.have);
			views.setViewVisibility(DAY_TILES[dayIndex], show ? View.VISIBLE : View.GONE);

			if (weather != null) {
				String language = RsLocale.getLocaleLang(RsLocale.getLocale());
				String dayName = TimeUtil.formatDateShort(date, language);
				int color = 0xffffffff;
				// Weekend days get the red name color.
				Boolean isHoliday = TimeUtil.isWeekend(date);
				if (isHoliday) color = HOLIDAY_RED;
				views.setTextColor(DAY_NAMES[dayIndex], 0xFF000000 | color);
				views.setTextViewText(DAY_NAMES[dayIndex], dayName);

				int textId = DAY_TEMPERATURES[dayIndex];
				// Expired weather or an errored value shows "?" instead of a number.
				String temperatureText = formatTemperature(temp, weather.isExpired());
				views.setTextViewText(textId, temperatureText);
				views.setTextColor(textId, 0xCCFFFFFF);

				// The icon is made INVISIBLE rather than GONE when weather is missing or expired,
				// so the tile keeps its layout space.
				int visibility = weather.have && !weather.isExpired() ? View.VISIBLE : View.INVISIBLE;
				int iconId = this.DAY_WEATHER_ICONS[dayIndex];
				views.setViewVisibility(iconId, visibility);
				if (visibility == View.VISIBLE) {
					views.setImageViewResource(iconId, pickWeatherIconId(weather, false));
				}
			}
		}


	}
	
	/**
	 * Formats with the current unit system and appends a degree sign unless that system reports
	 * showPlusSign.
	 */
	private String formatTemperature(YoNumber tempNumber, boolean isExpired) {
		float temp = tempNumber.getValue();
		String s = "?";
		if (tempNumber != null && !isExpired && tempNumber.error == null) {
			s = UnitManager.geti().formatAspect("temperature", temp, false);
			boolean isInt = UnitManager.geti().getUnitSystem().showPlusSign();
			if (!isInt) s += "\u00B0";
		}
		return s;
	}
	
	/**
	 * Maps the picker's index onto drawables counted from icon_01, which requires those icons to
	 * have consecutive resource IDs; -1 stays -1.
	 */
	private int pickWeatherIconId(Weather weather, boolean isNight) {
		int n = myModel.getWeatherIconPicker().pickForDayTime(weather, isNight);
		int iconId = n != -1 ? ((yo.app.R.drawable.icon_01) + n) : -1;
		return iconId;		
	}
	
	/**
	 * Each call bumps requestCounter so every tile gets its own request code; intents differing
	 * only in extras would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would
	 * overwrite the earlier tiles' day. The broadcast targets ForecastWidgetProvider and carries
	 * widget ID, location ID and ISO day.
	 */
	private PendingIntent createDayPendingIntent(RemoteViews views, LocationInfo info, Date date) {
		Intent intent = new Intent(myContext, ForecastWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.myModel.getInfo().id);
		intent.putExtra("locationId", myModel.getLocation().getLocationId());
		intent.putExtra("date", TimeUtil.formatIsoDate(date));
		requestCounter++;
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getBroadcast(myContext, requestCounter, intent, flag);		
	}
	
	/**
	 * Handles tile taps: a "date" extra moves the moment to that day's day part, a "time" extra
	 * sets an exact local time, and neither returns the moment to live.
	 */
	@Override
	public void onReceive(Intent intent) {
    	Bundle extras = intent.getExtras();
    	String locationId = extras.getString("locationId");
    	if (locationId != null) {
    		boolean runApp = false;
    		String gmt = extras.getString("date");
	    	Date date = TimeUtil.parseIsoDate(gmt);
	    	String timeOfDay = extras.getString("time");
	    	Date timeOfDayDate = TimeUtil.parseIsoDateAndTime(timeOfDay);
	    	if (myModel != null) {
	    		boolean changed = false;
	    		MomentModel dayModel = myModel.getMomentModel();
	    		Moment moment = dayModel.moment;
	    		if (date != null) {
	    			// The day is set again even when unchanged if the moment is not in the "day"
	    			// part, for example evening of the tapped day.
	    			if (TimeUtil.getDayDelta(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
	    				moment.setLocalDay(date);
	    				changed = true;
	    			}
	    		}
	    		else if (timeOfDayDate != null) {
	    			if (moment.getLocalTimeMs() != timeOfDayDate.getTime()) {
	    				moment.setLocalTime(timeOfDayDate);
	    				changed = true;
	    			}
	    		}
	    		else {
	    			if (!moment.isLive()) {
	    				moment.goLive();
	    				changed = true;
	    			}
	    		}
	    		
	    		String selectionId = Host.geti().getWidgetSelectionController().getLocationId();
	    		String selectionResolved = Host.geti().getModel().getLocationManager().resolveId(selectionId);
	    		// Applies and publishes when the moment moved or this location is not the current
	    		// selection by raw or resolved ID; a second tap on an already-selected tile
	    		// changes nothing and opens the app at that date and time instead.
	    		if (changed || (!RsUtil.equal(selectionId, locationId) && !RsUtil.equal(selectionResolved, locationId))) {
	    			moment.apply();
	    			dayModel.invalidateAll();
	    			dayModel.apply();
	    			Host.geti().getWidgetSelectionController().setSelection(locationId, moment);
	    		}
	    		else {
	    			runApp = true;
	    		}
	    	}

	    	if (runApp) {
	    		launchApp(gmt, timeOfDay);
	    		
	    	}
    	}

	}
	
	@Override
	public void onUpdate() {
		updateRemoteViews();
	}
	
	

}
