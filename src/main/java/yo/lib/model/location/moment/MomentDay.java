/*
 * Tracks the local calendar day and season of a MomentModel's moment at its location, and answers
 * date, sun and forecast questions about that day. While enabled, it listens to the moment's and
 * the location's onChange signals and runs update(true), which recomputes the day count and
 * season; if either differs, it marks the model's day delta and dispatches onChange. Readers call
 * apply() or getSeasonId(), which recompute lazily after setEnabled(true) has cleared the valid
 * flag. The other queries read the moment's local time and the location's info or forecast afresh
 * on every call, with no caching.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.astro.EarthPosition;
import rs.lib.astro.RiseSetTime;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.TemperaturePointRange.TemperaturePoint;
import yo.lib.model.location.weather.WeatherPoint;

/**
 * The local day of the moment at the location: season, week day, notable dates, sun rise and set,
 * forecast temperature range. onChange tells when the day or its season changes.
 */
public class MomentDay {
	public static final int NOTABLE_HALLOWEEN = 1;
	public static final int NOTABLE_VALENTINE = 2;
	public static final int NOTABLE_SAINT_PATRICK = 3;

	/**
	 * Dispatched only when the local day count or the season id differs from the values seen last.
	 */
	public Signal onChange = new Signal();

	private MomentModel myHost;
	private boolean myIsEnabled = false;
	private boolean myIsValid = false;
	/**
	 * Starts at -1, so the first update reports a change for any real day count.
	 */
	private long myDayCount = -1;
	private String mySeasonId;
	private String myDebugSeasonId;

	/**
	 * One listener object serves both signals, so setEnabled(false) removes exactly what
	 * setEnabled(true) added.
	 */
	private EventListener onChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update(true);
		}
	};

	public MomentDay(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		// Unsubscribes from the host signals before dropping this object's own listeners.
		setEnabled(false);
		onChange.removeAll();
	}

	public void setEnabled(boolean value) {
		// This guard keeps the listener from being added twice to the same signals.
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) {
			myHost.moment.onChange.add(onChangeListener);
			myHost.location.onChange.add(onChangeListener);
			// Changes may have been missed while disabled, so the next apply() recomputes.
			myIsValid = false;
		} else {
			myHost.moment.onChange.remove(onChangeListener);
			myHost.location.onChange.remove(onChangeListener);
		}
	}

	public void apply() {
		if (!myIsValid) update(false);
	}

	/**
	 * A new local date or season is sent on onChange; with markDelta it also marks the moment
	 * model's delta (not while the model validates, which calls apply()).
	 */
	private void update(boolean markDelta) {
		// Set first, so a listener that calls apply() or getSeasonId() during dispatch reads the
		// new values instead of entering update again.
		myIsValid = true;
		Date local = myHost.moment.requestLocalTime();
		long dayCount = TimeUtil.getDayCount(local);
		String seasonId = findSeasonId(local);
		// Season ids are compared by reference; setDebugSeasonId interns its value, so an equal
		// forced id counts as unchanged.
		if (dayCount == myDayCount && seasonId == mySeasonId) return;
		myDayCount = dayCount;
		mySeasonId = seasonId;
		if (markDelta) myHost.requestDelta().day = true;
		onChange.dispatch(new Event("change"));
	}

	private String findSeasonId(Date local) {
		// A forced season wins over the location; without location info the season is null.
		if (myDebugSeasonId != null) return myDebugSeasonId;
		LocationInfo info = myHost.location.getInfo();
		return info == null ? null : info.getSeasonId(local);
	}

	public String getSeasonId() {
		apply();
		return mySeasonId;
	}

	/**
	 * Forces a season, null to follow the location again.
	 */
	public void setDebugSeasonId(String value) {
		myDebugSeasonId = value == null ? null : value.intern();
		// Runs even while disabled, so the forced season takes effect at once and listeners hear
		// of it.
		update(true);
	}

	/**
	 * 0 for Sunday to 6 for Saturday.
	 */
	public int getWeekDay() {
		return myHost.moment.requestLocalTime().getDay();
	}

	public boolean isWeekend() {
		return TimeUtil.isWeekend(myHost.moment.requestLocalTime());
	}

	/**
	 * NOTABLE_HALLOWEEN (October 31), NOTABLE_VALENTINE (February 14), NOTABLE_SAINT_PATRICK
	 * (March 17), on the moment's local date.
	 */
	public boolean isNotableDate(int id) {
		Date local = myHost.moment.requestLocalTime();
		// Date months are zero-based, so October comes back as 9 and becomes 10 here.
		int month = local.getMonth() + 1;
		int day = local.getDate();
		if (id == NOTABLE_HALLOWEEN) return month == 10 && day == 31;
		if (id == NOTABLE_VALENTINE) return month == 2 && day == 14;
		if (id == NOTABLE_SAINT_PATRICK) return month == 3 && day == 17;
		return false;
	}

	/**
	 * Local sun rise and set times of the day, null without a place.
	 */
	public RiseSetTime getSunRiseSetTime() {
		LocationInfo info = myHost.location.getInfo();
		EarthPosition position = info == null ? null : info.getEarthPosition();
		// With no info or no earth position, the result is null before any astronomy work is done.
		if (position == null) return null;
		return new SunMoonStateComputer().computeSunRiseSetTime(position, myHost.moment.requestLocalTime(), myHost.moment.getTimeZone());
	}

	/**
	 * Lowest and highest forecast temperatures of the local day, times local; null without
	 * forecast.
	 */
	public TemperaturePointRange getTemperatureRange() {
		float timeZone = myHost.moment.getTimeZone();
		// The local date's start from TimeUtil.getDateMs is shifted to GMT because forecast
		// intervals are kept in GMT; the range then spans MS_IN_DAY from that point.
		Date start = new Date(TimeUtil.getDateMs(myHost.moment.requestLocalTime()));
		TimeUtil.toGmt(start, timeZone);
		Date end = new Date(start.getTime() + TimeUtil.MS_IN_DAY);
		TemperaturePointRange range = findForecastTemperatureRangeGmtForGmtRange(start, end);
		// The scan works in GMT, so its point times are turned into the moment's local time in
		// place.
		if (range != null) range.toLocalTime(timeZone);
		return range;
	}

	/**
	 * Lowest and highest temperatures of the forecast intervals overlapping [start, end), each at
	 * the later of its interval's start and range start (GMT); null when none has a temperature.
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(Date start, Date end) {
		ForecastWeather forecast = myHost.location.weather.forecast;
		TemperaturePoint min = null;
		TemperaturePoint max = null;
		// Comparisons are strict, so when temperatures tie the earlier point is kept.
		for (WeatherPoint p : forecast.forecastPoints) {
			// Intervals with no end are skipped, and touching counts as no overlap: an interval
			// ending exactly at start, or starting exactly at end, is left out.
			if (p.getEnd() == null || p.getEnd().getTime() <= start.getTime() || p.getStart().getTime() >= end.getTime()) continue;
			float t = p.getWeather().temperature.getValue();
			// Intervals with no temperature are ignored, so a forecast with only NaN values gives
			// null.
			if (Float.isNaN(t)) continue;
			// Example: a range from 10:00 with intervals 09:00-12:00 at 15 and 12:00-15:00 at 18
			// gives min 15 at 10:00, clamped to the range start, and max 18 at 12:00.
			long time = Math.max(p.getStart().getTime(), start.getTime());
			// Each point gets its own Date, so min and max never share an object that toLocalTime
			// later shifts.
			if (min == null || t < min.number) min = new TemperaturePoint(new Date(time), t);
			if (max == null || t > max.number) max = new TemperaturePoint(new Date(time), t);
		}
		// max is set whenever min is, so a non-null result always holds both points.
		return min == null ? null : new TemperaturePointRange(min, max);
	}
}
