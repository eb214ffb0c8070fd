/*
 * Fills the nine-cell time bar of a forecast widget for the model's current day, with each cell
 * standing for a local hour from 0 to 24 in 3-hour steps and holding a weather icon, a temperature
 * and a time label. update clears the cells, then runs the icon row, the temperature row and
 * processCells in that order. The icon row records the live-weather item that the temperature row
 * reuses for the current cell. Both rows only fill Cell objects, and processCells alone writes
 * them into the RemoteViews. Times are kept as real hours from local midnight and are turned into
 * GMT through the moment's time-zone offset for forecast and sun lookups.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.widget.WidgetController;
import yo.widget.WidgetModel;

public class TimeBarController {
	/**
	 * Each cell's views are found by adding index times CELL_SIZE to the first cell's resource
	 * ids, so the layout's ids for consecutive cells must be spaced by this amount.
	 */
	private static final int CELL_COUNT = 9;
	private static final int CELL_SIZE = 6;
	private Cell[] myCells;
	private WidgetModel myModel;
	private Context myContext;
	private SunMoonStateComputer mySunMoonStateComputer;
	private WeatherItem myLiveWeatherItem;
	/**
	 * Cell to highlight and to fill from the forecast when the rows leave it empty; it is -1 when
	 * there is none, which is the case whenever the moment has a day part.
	 */
	private int mySelectedCellIndex = -1;
	private YoNumber myTempYoNumber =  new YoNumber();
	/**
	 * Scratch date reused by several methods, including formatRealHour; a caller must be done with
	 * its value before calling another method that sets it.
	 */
	private Date myTempDate = new Date();

	public TimeBarController(Context context, WidgetModel model) {
		myContext = context;
		myModel = model;
		mySunMoonStateComputer = new SunMoonStateComputer();
		myCells = new Cell[CELL_COUNT];
		for (int i = 0; i < CELL_COUNT; i++) {
			myCells[i] = new Cell(i);
		}
	}
	
	public void update(RemoteViews views) {
		// Resetting first matters: the temperature row writes a time label only where timeText is
		// still empty, and later checks read -1 and NaN as "unset".
		resetCells();
		
		Moment moment = myModel.getMomentModel().moment;
		
		// Selection comes from the moment's local hour only when getDayPart() is null; for
		// example, 14:00 gives cell 5 through findCellIndexForRealHour.
		mySelectedCellIndex = -1;
		if (moment.getDayPart() == null) {
			float hour = TimeUtil.getRealHour(myModel.getMomentModel().moment.requestLocalTime());
			mySelectedCellIndex = findCellIndexForRealHour(hour);
		}
		
		// Must run before the temperature row, which reads myLiveWeatherItem to put the current
		// temperature under the live icon.
		updateWeatherIconRow(views);
		updateTemperatureRow(views, myLiveWeatherItem);
		processCells(views);
	}


	private void updateWeatherIconRow(RemoteViews views) {
		LocationInfo location = myModel.getLocation().getInfo();
		Moment moment = myModel.getMomentModel().moment;
		float timeZone = moment.getTimeZone();
		// The time zone is in hours, so 5.5 gives 19,800,000 ms; adding it converts GMT to local
		// time and subtracting it converts back.
		long timezoneOffsetMs = (long)(1000f * 3600f * timeZone);
		Date localTime = TimeUtil.createLocalTime(timeZone);
		
		//check what weather we get from forecast and current
		
		Vector<WeatherItem> items = new Vector<WeatherItem>();
		
		myLiveWeatherItem = null;
		// Today gets a live item at the current local hour with the current-weather icon; it is
		// later labelled with a dot instead of a time.
		if (moment.isToday()) {
			float realHour = TimeUtil.getRealHour(localTime);
			String weatherId =  myModel.getWeatherIconPicker().pickWeatherId(myModel.getLocation().weather.current.weather);
			WeatherItem item = new WeatherItem(realHour);
			myLiveWeatherItem = item;
			item.weatherId = weatherId;
			items.add(item);
		}
		
		ForecastWeather forecastWeather = myModel.getLocation().weather.forecast;
		ArrayList<WeatherPoint> forecastPoints = forecastWeather.forecastPoints;

		Date dayStart = moment.createLocalDate();
		long dayStartMs = TimeUtil.getDateMs(dayStart);
		int iv = -1;
		// For today the scan starts one past the forecast point that holds the current GMT, so the
		// live item stands in for that point; for another day it starts at the point holding local
		// midnight.
		if(moment.isToday()) {
			Date gmt = TimeUtil.createGmt();
			iv = forecastWeather.findForecastPointIndexForGmt(gmt);
			if(iv != -1)iv++;
		}
		else {
			Date gmt = TimeUtil.toGmt(TimeUtil.clone(dayStart), timeZone);
			iv = forecastWeather.findForecastPointIndexForGmt(gmt);
		}
		
		// dayStart moves to the next midnight only to find the last point to show, while
		// dayStartMs keeps the start of the shown day for all later math. If only one end is
		// found, the range is widened to the list start or end.
		dayStart.setTime(dayStart.getTime() + 24 * 3600 * 1000);
		Date gmt = TimeUtil.toGmt(dayStart, timeZone);
		int iv2 = forecastWeather.findForecastPointIndexForGmt(gmt);
		if(iv == -1 && iv2 != -1)iv = 0;
		else if(iv != -1 && iv2 == -1)iv2 = forecastPoints.size() - 1;
		
		if(iv != -1) {
			for(int i = iv; i <= iv2; i++) {
				WeatherPoint p = forecastPoints.get(i);
				Weather weather = p.getWeather();
				String weatherId =  myModel.getWeatherIconPicker().pickWeatherId(weather);
				// The point start is shifted to local time and clamped to midnight, so a start at
				// local 14:30 gives hour 14.5 and one from the evening before gives hour 0.
				long time = p.getStart().getTime() + timezoneOffsetMs;
				if(time < dayStartMs)time = dayStartMs;
				float realHour = (float)(time - dayStartMs)/ (3600 * 1000);
				WeatherItem item = new WeatherItem(realHour);
				item.weatherId = weatherId;
				items.add(item);
			}
		}
		
		float prevRealHour = 0;
		int firstIndex = 0;
		
		WeatherItem firstItem = null;
		int size = items.size();
		// First pass: drops items that are out of time order and items whose grouped icon matches
		// the last kept one, then assigns cells so that no two kept items share a cell.
		for(int i = 0; i < size; i++) {
			WeatherItem item = items.get(i);
			String weatherId = item.weatherId;
			//skip item if it has smaller realHour
			if(item.realHour < prevRealHour) {
				D.severe("item realHour is less than the previous one, " +
						"weatherId=" + weatherId + ", item.realHour=" + item.realHour + ", realHour=" + prevRealHour +
						", skipped");
				items.remove(item);
				i--;
				size--;
				continue;
			}
			prevRealHour = item.realHour;
			
			//if this item has the same icon as a previous one, then skip this one
			if(firstItem != null && equalWeatherId(weatherId, firstItem.weatherId)) {
				items.remove(i);
				i--;
				size--;
				continue;
			}
			
			int cellIndex = findCellIndexForRealHour(item.realHour);
			if(firstItem != null) {
				// On a clash, the previous item moves one cell left when that keeps it right of
				// the item before it (firstIndex); otherwise this item moves right, and if that
				// passes the last cell, the previous item is removed and this one takes cell 8.
				if(firstItem.cellIndex == cellIndex)
				{
					if(cellIndex > firstIndex)firstItem.cellIndex--;
					else {
						cellIndex++;
						if(cellIndex > CELL_COUNT - 1) {//too many icons
							cellIndex = CELL_COUNT - 1;
							items.remove(i - 1);
							i--;
							size--;
						}
					}
				}
				firstIndex = firstItem.cellIndex + 1;
			}
			
			//if cell is left outside
			if(cellIndex > CELL_COUNT - 1) {
				D.severeStackTrace("weather cellIndex is out of bounds, cellIndex=" + cellIndex);
				return;
			}
			
			item.cellIndex = cellIndex;
			firstItem = item;
		}
		
		// Second pass keeps gaps at four cells or fewer. A last item with four or more free cells
		// after it is copied to cell 8 at hour 24, and a wider gap gets a copy of the left item at
		// the middle hour. For example, items at cell 0 (hour 0) and cell 6 (hour 18) give a copy
		// at cell 0 + (int)(0.5 + 3) = 3, hour 9.
		int minSpan = CELL_COUNT / 2;
		size = items.size();
		int next = 0, span = 0;
		float nextRealHour = 0;
		for(int i = 0; i < size; i++) {
			WeatherItem item = items.get(i);
			if(i + 1 == size && CELL_COUNT - 1 - item.cellIndex >= minSpan) {
				WeatherItem lastItem = new WeatherItem(24);
				lastItem.cellIndex = CELL_COUNT - 1;
				lastItem.weatherId = item.weatherId;
				items.add(lastItem);
				i++;
				size++;
				item = lastItem;
			}
			
			next = CELL_COUNT - 1;
			nextRealHour = 24;
			if(i + 1 <= size - 1) {
				WeatherItem nextItem = items.get(i + 1);
				next = nextItem.cellIndex;
				nextRealHour = nextItem.realHour;
			}
			
			span = next - item.cellIndex;
			if(span > minSpan) {
				float realHour = item.realHour + (nextRealHour - item.realHour) / 2;
				WeatherItem newItem = new WeatherItem(realHour);
				newItem.cellIndex = item.cellIndex + (int)(0.5 + span / 2f);
				newItem.weatherId = item.weatherId;
				items.add(i + 1, newItem);
				// Stepping past the inserted item means each gap is split only once.
				i++;
				size++;
			}
		}
		
		// After these two checks, cells 0 and 8 each hold an item so the ends get a time label;
		// these items have no weather id and so show no icon.
		if(items.size() == 0 || items.get(0).cellIndex != 0) {
			WeatherItem firstItem2 = new WeatherItem(0);
			firstItem2.weatherId = null;
			firstItem2.cellIndex = 0;
			items.add(0, firstItem2);
		}
		
		if(items.size() == 0 || items.lastElement().cellIndex != CELL_COUNT - 1) {
			WeatherItem lastItem = new WeatherItem(24);
			lastItem.weatherId = null;
			lastItem.cellIndex = CELL_COUNT - 1;
			items.add(lastItem);
		}

		
		
		for(WeatherItem item: items) {
			long t = (long)(3600 * 1000 * item.realHour);
			// Converts the item's local hour back to GMT to check whether the sun is below the
			// horizon there, which picks the night variant of the icon.
			myTempDate.setTime(dayStartMs + t - timezoneOffsetMs);
			mySunMoonStateComputer.setGmt(myTempDate);
			boolean isNight = mySunMoonStateComputer.computeSunPosition(location.getEarthPosition()).elevation < 0;
			int iconId = findWeatherIconId(item.weatherId, isNight);
			Cell cell = myCells[item.cellIndex];
			cell.iconId = iconId;
			
			cell.realHour = item.realHour;
			if(item == myLiveWeatherItem) {
				cell.timeText = "\u25CF";
				// A NaN realHour makes processCells build this cell's click intent without a time
				// and never match it as the selected hour.
				cell.realHour = Float.NaN;
			}
			else {
				cell.timeText = formatRealHour(item.realHour);
			}
		}
		
		if(mySelectedCellIndex != -1) {
			Cell cell = myCells[mySelectedCellIndex];
			// The selected cell gets an icon from the forecast at its center hour when the passes
			// above left it empty.
			if(cell.iconId == -1) {
				float realHour = findRealHourOfCellIndexCenter(mySelectedCellIndex);
				Date dt = myTempDate;
				dt.setTime(dayStartMs - timezoneOffsetMs + (long)(1000f * 3600 * realHour));
				Weather weather = forecastWeather.findWeatherForGmt(dt);
				String weatherId =  myModel.getWeatherIconPicker().pickWeatherId(weather);
				mySunMoonStateComputer.setGmt(dt);
				boolean isNight = mySunMoonStateComputer.computeSunPosition(location.getEarthPosition()).elevation < 0;
				int iconId = findWeatherIconId(weatherId, isNight);		
				cell.iconId = iconId;
			}
		}
	}


	private void updateTemperatureRow(RemoteViews views, WeatherItem liveWeatherItem) {
		MomentModel momentModel = myModel.getMomentModel();
		Moment moment = momentModel.moment;

		Vector<TemperatureItem> items = new Vector<TemperatureItem>();
		
		TemperatureItem currentItem = null;
		boolean isToday = moment.isToday();
		if (isToday) {
			float hour = TimeUtil.getRealHour(TimeUtil.createLocalTime(moment.getTimeZone()));
			
			Weather weather = myModel.getLocation().weather.current.weather;
			float temperature = weather.temperature.value;
			// An expired current reading still keeps its item and cell, but with NaN so that no
			// number is shown.
			if(weather.isExpired()) {
				temperature = Float.NaN;
			}
			
			currentItem = new TemperatureItem(hour, temperature);
			items.add(currentItem);
		}

		TemperaturePointRange range = momentModel.day.getTemperatureRange();
		if(range !=null) {
			long dayStart = TimeUtil.getDateMs(momentModel.moment.requestLocalTime());
			// Hours of the day's extremes are measured from local midnight; values outside 0..24
			// are logged but still used.
			float h1 = (range.min.time.getTime() - dayStart) / (3600f * 1000);
			if(h1 > 24 || h1 < 0) D.severeStackTrace("minRealHour=" + h1 + ", local time=" + range.min.time);
			
			float h2 = (range.max.time.getTime() - dayStart) / (3600f * 1000);
			if(h2 > 24 || h2< 0) D.severeStackTrace("maxRealHour=" + h2 + ", local time=" + range.max.time);
			
			//min and max
			TemperatureItem minItem = new TemperatureItem(h1, range.min.number);
			TemperatureItem maxItem = null;
			// When the extremes are within one degree, only one item is shown. The swap leaves the
			// earlier of the two in maxItem and the later in minItem, so they are added in time
			// order whatever their meaning; for example, a 05:00 min and a 15:00 max are swapped
			// so the 05:00 item goes first.
			if(Math.abs(range.max.number - range.min.number) > 1) {
				maxItem = new TemperatureItem(h2, range.max.number);
				if(!(h2 < h1)) {//swap
					TemperatureItem t = minItem;
					minItem = maxItem;
					maxItem = t;
				}
			}
			
			// An extreme within one degree of the current temperature is dropped as redundant; a
			// NaN current temperature never matches.
			if(maxItem != null && currentItem != null && Math.abs(currentItem.temperature - maxItem.temperature) < 1) {
				maxItem = null;
			}
			
			if(minItem != null && currentItem != null && Math.abs(currentItem.temperature - minItem.temperature) < 1) {
				minItem = null;
			}
			
			if(maxItem != null)items.add(maxItem);
			if(minItem != null)items.add(minItem);
		}
		
		float prevRealHour = 0;
		TemperatureItem prevItem = null;
		if(isToday) {
			if(liveWeatherItem != null) {
				// The current item takes the live icon's cell so its number sits under the dot
				// even when the icon was shifted.
				currentItem.cellIndex = liveWeatherItem.cellIndex;
			}
			else {
				currentItem.cellIndex = findCellIndexForRealHour(currentItem.realHour);
			}
		}
		
		int size = items.size();
		for(int i = 0; i < size; i++) {
			TemperatureItem item = items.get(i);
			//skip item if it has smaller realHour
			if(item.realHour < prevRealHour) {
				D.severe("item realHour is less than the previous one, " +
						", item.realHour=" + item.realHour + ", realHour=" + prevRealHour + ", temperature=" + item.temperature + ", index=" + i + ", skipped");
				items.remove(i);
				i--;
				size--;
				continue;
			}
			prevRealHour = item.realHour;
			
			int cellIndex;
			if(currentItem != null && item == currentItem) {
				cellIndex = currentItem.cellIndex;
			}
			else {
				cellIndex = findCellIndexForRealHour(item.realHour);
			}
			
			//if cell is left outside
			if(cellIndex > CELL_COUNT - 1) {
				D.severeStackTrace("item cellIndex is out of bounds, cellIndex=" + cellIndex + ", realHour=" + item.realHour);
				continue;
			}
			
			item.cellIndex = cellIndex;
			
			// This fires only when both items are in the last cell; the earlier one is removed and
			// the later one keeps that cell.
			if(prevItem != null && prevItem.cellIndex <= item.cellIndex && prevItem.cellIndex + 1 > CELL_COUNT - 1) {
				items.remove(i - 1);
				i--;
				size--;
			}
	
			prevItem = item;
		}

		//fill the empty cells with forecast temperatures
		long dayStartMs = TimeUtil.getDateMs(moment.requestLocalTime());
		long timezoneOffsetMs = (long)(1000f * 3600f * moment.getTimeZone());
		
		ForecastWeather forecastWeather = myModel.getLocation().weather.forecast;
		TemperatureItem prev = null;
		int i = 0;
		size = items.size();
		// Walks each gap between consecutive items, plus the gap after the last one (when i equals
		// size), and inserts forecast temperatures at the center hour of each empty cell.
		// Inserting at i and then advancing keeps the list ordered by cell.
		while(i <= size) {
			TemperatureItem item = null;
			if (i < size) {
				item = items.get(i);
			}
			
			int start = 0;
			if (prev != null) {
				start = prev.cellIndex + 1;
			}
			else if(isToday){
				// With no earlier item today, filling starts after the current cell, so cells for
				// past hours get no temperature; for example, at 14:00 (cell 5), cells 0 to 4 stay
				// empty.
				start = currentItem.cellIndex + 1;
			}
			
			int end = CELL_COUNT;
			if(item != null)end = item.cellIndex;

			for(int a = start; a < end; a++) {
				float realHour = findRealHourOfCellIndexCenter(a);
				Date dt = myTempDate;
				dt.setTime(dayStartMs - timezoneOffsetMs + (long)(1000 * 3600 * realHour));
				float temperature = forecastWeather.findTemperatureForGmt(dt);
				TemperatureItem newItem = new TemperatureItem(realHour, temperature);
				if (a > CELL_COUNT - 1) {
					D.severeStackTrace("new item cellIndex is out of bounds, cellIndex=" + a + ", realHour="
							+ newItem.realHour + ", skipped");
					continue;
				}
				
				newItem.cellIndex = a;
				items.add(i, newItem);
				i++;
				size++;
			}
			prev = item;
			i++;
		}
		
		//apply to views
		for(TemperatureItem item: items) {
			if (item.cellIndex < 0 || item.cellIndex > CELL_COUNT - 1) {
				D.severe("cellIndex out of range, index=" + item.cellIndex + ", temperature=" + item.temperature
						+ ", realHour=" + item.realHour);
				continue;
			}
			
			Cell cell = myCells[item.cellIndex];
			cell.temperature = item.temperature;
			if ("".equals(cell.timeText)) {
				cell.realHour = item.realHour;
				cell.timeText = formatRealHour(item.realHour);
			}
		}
		
		if(mySelectedCellIndex != -1) {
			Cell cell = myCells[mySelectedCellIndex];
			// As with icons, the selected cell gets a forecast temperature when it is still empty,
			// unless the forecast also gives NaN.
			if(Float.isNaN(cell.temperature)) {
				float realHour = findRealHourOfCellIndexCenter(mySelectedCellIndex);
				Date dt = myTempDate;
				dt.setTime(dayStartMs - timezoneOffsetMs + (long)(1000f * 3600 * realHour));
				float temperature = forecastWeather.findTemperatureForGmt(dt);
				if(!Float.isNaN(temperature))cell.temperature = temperature;
			}
		}
	}

	private void processCells(RemoteViews views) {
		Moment moment = myModel.getMomentModel().moment;
		// Serves as the day base to which each cell's hour is added for its click time.
		long timeMs = TimeUtil.getDateMs(moment.requestLocalTime());

		//apply to views
		Date cellDate = new Date();
		String locationId = myModel.getLocation().getResolvedId();

		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		for(int i = 0, l = myCells.length; i < l; i++) {
			Cell cell = myCells[i];
			
			int idv = R.id.cellIcon1 + i * CELL_SIZE;
			if(cell.iconId != -1) {
				views.setViewVisibility(idv, View.VISIBLE);
				views.setImageViewResource(idv, cell.iconId);
			}
			else {
				// INVISIBLE keeps the space of a hidden icon or temperature, while an empty time
				// label is removed with GONE.
				views.setViewVisibility(idv, View.INVISIBLE);
			}

			idv = R.id.cellText1 + i * CELL_SIZE;
			if (!Float.isNaN(cell.temperature)) {
				String temperatureText = formatTemperature(cell.temperature);
				views.setTextViewText(idv, temperatureText);
				views.setTextColor(idv, 0xCCFFFFFF);
				views.setViewVisibility(idv, View.VISIBLE);
			}
			else {
				views.setViewVisibility(idv, View.INVISIBLE);
			}

			String text = cell.timeText;
			// The selected cell always shows a time, using its center hour when no item gave it a
			// label.
			if(mySelectedCellIndex != -1 && mySelectedCellIndex == i && "".equals(text)) {
				float hour = findRealHourOfCellIndexCenter(i);
				text = formatRealHour(hour);
			}
			
			idv = R.id.cellTime1 + i * CELL_SIZE;
			int visibility = !"".equals(text) ? View.VISIBLE : View.GONE; 
			views.setViewVisibility(idv, visibility);
			views.setTextViewText(idv, text);
			
			idv = R.id.cellBackground1 + i * CELL_SIZE;
			Date dt = null;
			float realHour = cell.realHour;
			if(!Float.isNaN(realHour)) {
				// Hour 24 is pulled back one minute so the click time is 23:59 on the shown day
				// rather than the next midnight.
				if(realHour == 24)realHour -= 1 / 60f;
				dt = cellDate;
				cellDate.setTime(timeMs + (long)(1000f * 3600 * realHour));
			}
			
			PendingIntent pendingIntent = createTimePendingIntent(views, locationInfo, dt);
			views.setOnClickPendingIntent(idv, pendingIntent);
			
			Date momentDate = myModel.getMomentModel().moment.requestLocalTime();
			
			boolean isToday = moment.getDayPart() == null;
			float selectedRealHour = Float.NaN;
			if(isToday) {
				selectedRealHour = TimeUtil.getRealHour(momentDate);
			}
			
			// This is an exact float match: for example, a 15:00 moment matches a cell left at its
			// default hour 15 (cell 5), and the live cell's NaN never matches.
			boolean isCellSelected = realHour == selectedRealHour;
			
			float backgroundAlpha = Host.geti().getModel().getWidgetInfos().getBackgroundAlpha();
			float alpha = 0.37f;
			// Other days get a background opacity of at least 0.37, and the selected cell uses 0.8
			// with its own color. Alpha is scaled to 0..255, and the color filter is forced
			// opaque.
			if(!moment.isToday() && backgroundAlpha < alpha)backgroundAlpha = alpha;
			
			int rgb = 0x3D5161;
			if(isCellSelected) {
				backgroundAlpha = 0.8f;
				rgb = 0x117EB1;
			}
			
			views.setImageViewResource(idv, R.drawable.widget_rect_background);
			views.setInt(idv, "setAlpha", (int) (255 * backgroundAlpha));
			views.setInt(idv, "setColorFilter", 0xFF000000 | rgb);

			views.setOnClickPendingIntent(idv, pendingIntent);
		}
	}

	private String formatTemperature(float temperature) {
		float value = temperature;
		String res = UnitManager.geti().formatAspect("temperature", value, false);
		if(!UnitManager.geti().getUnitSystem().showPlusSign()) res += "\u00B0";
		return res;
	}

	private PendingIntent createTimePendingIntent(RemoteViews views, LocationInfo locationInfo, Date date) {
		String locationId = locationInfo.getId();

		Intent intent = new Intent(myContext, ForecastWidgetProvider.class);
		// Clicking a cell broadcasts a widget update for this widget, carrying the location and,
		// when known, the cell's time in ISO form.
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myModel.getInfo().id);
		intent.putExtra("locationId", locationId);
		if(date != null) intent.putExtra("time", TimeUtil.formatIsoDateAndTime(date));
		// Extras do not count toward PendingIntent identity, so each cell needs its own request
		// code from the shared counter; with a single code, FLAG_UPDATE_CURRENT would give every
		// cell the last cell's extras.
		WidgetController.requestCounter++;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(myContext, WidgetController.requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	private String formatRealHour(float realHour) {
		TimeFormat timeFormat = RsSystemContext.geti().getTimeFormat();
		Date date2 = myTempDate;
		// Writes into myTempDate, overwriting whatever a caller stored there.
		TimeUtil.setRealHour(date2, realHour);

		String text = timeFormat.format(date2, false, true);
		// On a 24-hour clock, hour 24 shows as "24:00" instead of wrapping; on a 12-hour clock,
		// whole hours show the hour and the am/pm marker without minutes.
		if (timeFormat.is24Clock())
		{
			if(realHour == 24)text = "24:00";
		}
		else if (date2.getMinutes() == 0) {
			text = timeFormat.rawHour(date2) + timeFormat.ampm(date2);
		}
		return text;
	}
	
	private int findWeatherIconId(String weatherId, boolean isNight) {
		int iconId = -1;
		if(weatherId == null) return iconId;

		int id = myModel.getWeatherIconPicker().convertForDayTime(weatherId, isNight);
		if (id != -1) {
			// Drawable ids are computed as weather_clear plus the picker's index, so the weather
			// drawables need consecutive ids in that order; a null id or -1 from the picker gives
			// no icon.
			iconId = R.drawable.weather_clear + id;
		}
		return iconId;
	}

	private boolean equalWeatherId(String weatherId1, String weatherId2) {
		weatherId1 = filterWeatherId(weatherId1);
		weatherId2 = filterWeatherId(weatherId2);
		return RsUtil.equal(weatherId1, weatherId2);
	}

	private String filterWeatherId(String weatherId) {
		// Groups the cloud, rain and snow intensities so the icon row treats, for example,
		// lightRain after heavyRain as the same icon and shows only the first.
		if("partlyCloudy".equals(weatherId) || "overcast".equals(weatherId))
		{
			weatherId = "cloud";
		}
		else if ("lightRain".equals(weatherId) || "rain".equals(weatherId) || "heavyRain".equals(weatherId))
		{
			weatherId = "rain";
		}
		else if ("lightSnow".equals(weatherId) || "snow".equals(weatherId) || "heavySnow".equals(weatherId))
		{
			weatherId = "snow";
		}
		return weatherId;
	}
	
	private int findCellIndexForRealHour(float realHour) {
		// Dividing by 25 rather than 24 keeps hour 24 in the last cell: 24/25*9 = 8.64 gives 8,
		// and 12 gives 4.32, so 4. Hours of 25 or more give 9 or more, which callers reject.
		return (int)(realHour / 25f * CELL_COUNT);
	}
	
	private float findRealHourOfCellIndexCenter(int cellIndex) {
		// Cells are 3 hours apart, so cell 0 is 0:00, cell 4 is 12:00 and cell 8 is 24:00.
		return (float)cellIndex / (CELL_COUNT - 1) * 24;
	}
	
	private void resetCells() {
		for(int i = 0; i < CELL_COUNT; i++) {
			myCells[i].reset();
		}
	}

	/**
	 * One column of the bar: iconId -1, a NaN temperature and an empty timeText mean nothing to
	 * show, and realHour is the hour used by the cell's click and by selection.
	 */
	private static class Cell {
		int index = 0;
		public int iconId = -1;
		public float temperature =  Float.NaN;
		float realHour = 0;
		String timeText = "";
		
		public Cell(int i) {
			index = i;
			reset();
		}

		public void reset() {
			iconId =  -1;
			// The default hour is the cell's center hour, the same value
			// findRealHourOfCellIndexCenter gives.
			realHour = (float)index / (CELL_COUNT - 1) * 24;
			temperature = Float.NaN;
			timeText = "";
		}

	}
}
