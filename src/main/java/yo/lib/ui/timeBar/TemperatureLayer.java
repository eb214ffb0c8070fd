/*
 * Draws a row of temperature labels along a time bar, placing each label at the horizontal
 * position of its hour of the day. During layout it takes the forecast's minimum and maximum
 * points as anchor items; for today these come only from the time after "now". It then fills the
 * gaps between anchors, and the space after the last one, with evenly spaced labels whose values
 * are interpolated from forecast points. Labels are text-field children reused by index name.
 * Listeners attached while on stage invalidate the layout when weather or units change, and also
 * on locale change in debug builds.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.RsControl;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer  extends RsControl {
	public TemperatureLayer(TimeBar timeBar) {
		myHost = timeBar;
		name = "temperatureLayer";
	}

	/**
	 * Установка цвета элементов (юнитов) термометра
	 */
	@Override
	public void setColor(int value)
	{
		if (myColor == value)
		{
			return;
		}

		myColor = value;
		// Every child is cast to TextField, so this control must only ever hold the labels that
		// layoutItems adds.
		for(int i = 0, count = children.size();i < count; i++)
		{
			TextField c = (TextField)getChildAt(i);
			c.setColor(value);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		long t = System.currentTimeMillis();
		// Each listener added here is removed in doStageRemoved, and the D.debug checks in both
		// places must match so that no listener outlives the stage.
		myHost.getLocation().onChange.add(onLocationChange);
		UnitManager.geti().onChange.add(onUnitSystemChange);
		if (D.debug) {
			RsLocale.onChange.add(onLocaleChange);
		}

		if (D.BENCH_STARTUP) {
			D.p("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - t));
		}
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		UnitManager.geti().onChange.remove(onUnitSystemChange);
		if (D.debug) {
			RsLocale.onChange.remove(onLocaleChange);
		}

		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		float t = System.currentTimeMillis();
		updateAndLayoutTemperatureLabels();
		if(D.BENCH_STARTUP) D.p("TemperatureLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
	}

	private void updateAndLayoutTemperatureLabels() {
			float scale = stage.getUiManager().dpiScale;
			Moment m = myHost.getMoment();

			float timeZone = m.getTimeZone();

			Date localTime = TimeUtil.createLocalTime(timeZone);
			Date localDate = m.createLocalDate();

			// w is the drawable day width, and hour h maps to x = h / 24 * w + sideMargin. For
			// example, a width of 1000 with a margin of 50 gives w = 900, so hour 12 lands at x =
			// 500.
			float w = getWidth() - 2*myHost.sideMargin;
			// allowance is the horizontal room reserved per label, in dpi-scaled pixels.
			float allowance = 115 * scale;
			if(DeviceProfile.isTablet) allowance = 180 * scale;
			float startX = myHost.sideMargin;
			float nowX = 0; // real hour of "now" shifted by the current weather advantage radius
			// On any other day nowX stays 0, and the check before the fill loop reads 0 as "no now
			// marker".
			if(m.isToday()) {
				nowX = TimeUtil.getRealHour(localTime) + Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
			}
			TemperaturePointRange range = findForecastTemperatureRange();
			ArrayList<TemperatureItem> items = new ArrayList<TemperatureItem>();
			if(range != null) {
				// real hours of the min and max temperature points
				float rminTime = TimeUtil.getRealHour(range.min.time);
				float rmaxTime = TimeUtil.getRealHour(range.max.time);

				// With w = 900 and allowance = 115, the two points must be more than 80.5 px
				// apart. A minimum at 6h (225 px) and a maximum at 15h (562.5 px) pass.
				TemperatureItem minTempItem = new TemperatureItem(rminTime, range.min.number);
				TemperatureItem maxTempItem = null;
				// check if we have a max temp point that is not too close to the min temp point:
				if(range.max.number != range.min.number && Math.abs(rmaxTime / 24 * w - rminTime / 24 * w) > allowance * 0.7f) {
					maxTempItem = new TemperatureItem(rmaxTime, range.max.number);
					// The swap keeps items in time order, which the fill loop relies on as it
					// walks them left to right.
					if(rmaxTime < rminTime) {
						TemperatureItem a = minTempItem;
						minTempItem = maxTempItem;
						maxTempItem = a;
					}
				}

				items.add(minTempItem);
				if(maxTempItem != null)
					items.add(maxTempItem);
			}

			Date date = TimeUtil.clone(localDate);
			int nextExistingItemIndex = 0;
			float freeStartX = myHost.sideMargin;
			float nextFreeStartX = myHost.sideMargin;
			float freeEndX;
			float x;
			int avrSkippedCellsNumber;
			// Used as the label value when a found forecast point is null.
			float lastValidT = 25;
			// Fill labels start right of "now" so they skip past hours.
			if(nowX != 0) freeStartX = nowX / 24 * w + myHost.sideMargin;
			YoNumber number = myTempYoNumber;
			ForecastWeather forecast = myHost.getLocation().weather.forecast;
			// first, fill the free space between the 'items' with temperature items - but only where they do not collide with 'now' or with each other
			// one extra pass fills the space after the last item
			for(int i = 0, n = items.size(); i <= n; i++) {
				if(nextFreeStartX > freeStartX) freeStartX = nextFreeStartX;
				if(i == n) {
					freeEndX = getWidth(); // for the last time around, set freeEndX to width because there is no lastItem with a fixed position
				}
				else {
					// The index is nextExistingItemIndex rather than i, because the fill labels
					// inserted before an anchor shift its position in the list.
					TemperatureItem ti = items.get(nextExistingItemIndex);
					x = ti.realHour / 24 * w + startX;
					nextFreeStartX = x + allowance / 2;
					freeEndX = x - allowance / 2;
				}
				// The gap before this anchor is too narrow for any label, so the loop only steps
				// past the anchor.
				if(freeEndX < freeStartX) {
					nextExistingItemIndex++;
				}
				else {
					// The number of whole cells that fit, with one label at the centre of each.
					// For example, a start of 100, an end of 445 and an allowance of 115 give 3
					// cells centred at 157.5, 272.5 and 387.5.
					avrSkippedCellsNumber = (int) Math.floor((freeEndX - freeStartX) / allowance);
					for (int skipI = 0; skipI < avrSkippedCellsNumber; skipI++) {
						float halfStep = 0.5f;
						float relativeX = ((skipI + halfStep) / avrSkippedCellsNumber * (freeEndX - freeStartX)) + freeStartX;
						relativeX -= startX;

						float rhour = 24 * (relativeX / w);
						if(rhour < 0) D.severe("TemperatureLayer, rhour < 0");
						TimeUtil.setRealHour(date, rhour);
						// Converts local milliseconds to GMT by subtracting the zone offset in
						// hours.
						long gmtTime = date.getTime() - (long) (3600000.0f * timeZone);

						int iForecastPoint = forecast.findForecastPointIndexForGmtMs(gmtTime);
						// Hours with no forecast point get no label.
						if(iForecastPoint == -1) continue;

						WeatherPoint point = forecast.forecastPoints.get(iForecastPoint);
						if(point != null) {
							number.setNumber(point.getWeather().temperature);
							if(point.getNext() != null) {
								// t is the fraction of the way through the current point's
								// interval. It blends that point's temperature toward the next
								// point's.
								float t = (float)(gmtTime - point.getStart().getTime()) / (float)(point.getEnd().getTime() - point.getStart().getTime());
								number.interpolate(point.getNext().getWeather().temperature, t );
							}
							// The last point, with no next one, shows its own temperature.
							lastValidT = number.getValue();
						}
						TemperatureItem ti = new TemperatureItem(rhour, lastValidT);
						// Inserting before the anchor keeps the list in time order. The index
						// moves with each insert, so it still points at the anchor.
						items.add(nextExistingItemIndex, ti);
						nextExistingItemIndex++;
					}
					// Steps past the anchor itself, on to the next gap.
					nextExistingItemIndex++;
				}
			}
			// now we can layout them
			layoutItems(items);
	}

	private void layoutItems(ArrayList<TemperatureItem> items) {
		int rtl = myHost.supportsRtl && RsLocale.rtl ? 1 : 0;
		int n = children.size();
		float x;
		float startX = myHost.sideMargin;
		float w = getWidth() - 2 * myHost.sideMargin;
		// All labels are hidden first, so labels left over from a longer earlier list stay hidden.
		for(int i = 0, n1 = n; i < n1; i++) {
			TextField tf = (TextField)getChildAt(i);
			tf.setVisible(false);
		}

		TextField tf;
		for(int i = 0, n1 = items.size(); i < n1; i++) {
			TemperatureItem ti = items.get(i);
			String name = "txt_" + i;
			// Labels are reused by the name "txt_" plus the index, and a new one is created only
			// when none has that name.
			tf = (TextField)getChildByName(name);

			float temperature = ti.temperature;
			if(Float.isNaN(temperature)) {
				if(tf != null) {
					tf.setVisible(false);
				}
			}
			else {
				String s = UnitManager.geti().formatAspect("temperature", temperature, false);
				// The degree sign is added only when the unit system does not show a plus sign.
				if(!UnitManager.geti().getUnitSystem().showPlusSign()) s += "\u00b0";

				if(tf == null) {
					tf = new TextField(fontStyle);
					tf.name = name;
					tf.setText(s);
					this.addChild(tf);
				}
				else {
					tf.setText(s);
					tf.setVisible(true);
				}
				tf.setColor(myColor);
				// The label is centred on its hour position, floored to a whole pixel.
				x = (float) (startX + Math.floor(ti.realHour / 24 * w - tf.getWidth() / 2));
				if(rtl != 0) x = this.getWidth() - x;
				tf.setX(x);
			}
		}
	}

	public TemperaturePointRange findForecastTemperatureRange() {
		MomentModel momentModel = myHost.getMomentModel();
		TemperaturePointRange r;
		// Today uses only the remaining part of the day. Other days use the whole day's range.
		if(myHost.getMoment().isToday()) r = findTodayForecastTemperatureRange();
		else {
			momentModel.day.apply();
			r = momentModel.day.getTemperatureRange();
		}

		return r;
	}

	private TemperaturePointRange findTodayForecastTemperatureRange() {
		MomentModel momentModel = myHost.getMomentModel();
		Moment m = myHost.getMoment();
		float timeZone = m.getTimeZone();
		Date localTime = TimeUtil.createLocalTime(timeZone); // local real time
		Date localDate = m.createLocalDate();
		Date gmtNow = TimeUtil.clone(localTime);
		TimeUtil.toGmt(gmtNow, timeZone);
		// The start moves forward by the same advantage radius as nowX, so the anchors and the
		// fill start agree.
		gmtNow.setTime((long)(gmtNow.getTime() + Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * 3600000.0f));
		Date gmtEnd = TimeUtil.clone(localDate);
		// The range ends at 23:00 local time.
		TimeUtil.setRealHour(gmtEnd, 23);
		TimeUtil.toGmt(gmtEnd, timeZone);
		TemperaturePointRange range = null;
		// After the shift passes 23:00 the range stays null, and the layout shows only fill
		// labels.
		if(gmtNow.getTime() < gmtEnd.getTime()) {
			momentModel.day.apply();
			range = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(gmtNow, gmtEnd);
			if(range != null) {
				// Converting to local time makes getRealHour return local hours for the anchors.
				range.toLocalTime(timeZone);
			}
		}

		return range;
	}

	private TimeBar myHost;
	private int myColor = 0xffffff;
	public FontStyle fontStyle;
	private EventListener onLocationChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent)e;
			LocationDelta delta = (LocationDelta)de.delta;
			boolean weatherChanged = delta.all || delta.weather != null || delta.info;
			if(weatherChanged) {
				invalidateAll();}
		}
	};

	private EventListener onUnitSystemChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The refresh is queued on the thread controller instead of running inside the event.
			getThreadController().queueEvent(new Runnable() {public void run() {invalidateAll();}});
		}
	};

	private EventListener onLocaleChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			getThreadController().queueEvent(new Runnable() {public void run() {invalidateAll();}});
		}
	};

	/**
	 * One number object is shared by the whole fill loop. setNumber resets it before each
	 * interpolation.
	 */
	private yo.lib.model.yodata.YoNumber myTempYoNumber = new yo.lib.model.yodata.YoNumber();
}
