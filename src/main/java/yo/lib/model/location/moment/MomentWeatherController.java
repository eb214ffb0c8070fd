/*
 * Fills the host model's Weather with the weather for the host moment, choosing the location's
 * current observation, its forecast points, a blend of both, or nothing. Location, moment and
 * debug-weather changes call invalidate, which clears the valid flag and marks weather in the host
 * delta; MomentModel's validation then calls apply, which recomputes only if invalid. A recompute
 * picks the source, interpolates between neighbouring points, lays debug overrides on top and
 * applies the weather last.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

public class MomentWeatherController {

	private boolean myIsValid = false;

	private boolean myIsEnabled = false;
	
	private Weather myWeather;
	
	private Weather myDebugWeather;

	private MomentModel myHost;

	/**
	 * Number of days after today from which the weather is marked limited; -1 turns the check off.
	 */
	private int myLimitedDaysCount = -1;

	public MomentWeatherController(MomentModel host, Weather weather) {
		myHost = host;
		myWeather = weather;
	}
	
	public void dispose() {
		setEnabled(false);
		myWeather = null;

		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		
		// Checked when disabling as well as enabling, so the location must carry a weather object
		// in both cases.
		if (myHost.location.weather == null) {
			throw new RuntimeException("myHost.location.weather is null");
		}

		if (!isEnabled) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.remove(onMomentChange);
		} else {
			myHost.location.onChange.add(onLocationChange);
			myHost.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.add(onMomentChange);
			invalidate();
		}
	}

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A moment change is also reported as a moment flag in the host delta, besides
			// invalidating the weather.
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};

	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};

	public void invalidate() {
		myIsValid  = false;
		myHost.requestDelta().weather = true;
	}

	public void apply() {
		// Recomputes at most once per invalidation; further apply calls without a new invalidation
		// leave the weather untouched.
		if (!myIsValid) {
			update();
			myIsValid = true;
		}
	}
	
	private void update() {
		// Order matters: debug overrides are written onto the computed weather, and apply comes
		// last so it reflects both.
		updateWeather();
		
		// if debug weather is in use then replace provided weather by its components
		debugOverrideWeather();
		
		// let know weather was updated
		myWeather.apply();
	}

	private void updateWeather() {
		LocationWeather locationWeather = myHost.location.weather;
		Date momentGmt = myHost.moment.requestGmt();
		Date currentGmt = TimeUtil.createGmt();
		Date todayDate = myHost.moment.requestTodayDate();
		Date date = myHost.moment.requestLocalTime();
		// Example: with a limit of 3, a moment whose local date is 3 or more days after today is
		// marked limited; with -1 nothing is.
		myWeather.setLimited(myLimitedDaysCount != -1 && TimeUtil.getDayDelta(date, todayDate) >= myLimitedDaysCount);
		
		if (myHost.moment.isLive()) {
			// current time requested
			reflectCurrent();
			return;
		}
		
		// Signed hours from now to the moment; a moment 90 minutes ahead gives 1.5, one 30 minutes
		// ago gives -0.5.
		float currentGmtDifferenceHours = ((float)(momentGmt.getTime() - currentGmt.getTime())) / 1000.0f / 60.0f / 60.0f;

		// Past moments inside the current-weather radius still show current weather; older ones
		// get cleared weather.
		if (currentGmtDifferenceHours <= 0) {
			if (Math.abs(currentGmtDifferenceHours) < Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
				// moment is close to the current moment, this is not forecast
				reflectCurrent();
			}
			else {
				// moment is in the past, no weather
				myWeather.clear();
			}

			return;
		}

		// from this point the moment is definitely in the future
		ForecastWeather forecast = locationWeather.forecast;
		
		WeatherPoint point = forecast.findForecastPointForGmt(momentGmt);

		float currentRadiusHours = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
		float nearCurrentCompromiseHours = Weather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
		
		// In the near future, current weather holds until a transition window that ends at the
		// radius edge, then blends toward the forecast point.
		if (Math.abs(currentGmtDifferenceHours) < currentRadiusHours) {
            // mixing current and forecast weather near the edge of the current weather radius
            if (point == null) {
                reflectCurrent();
            }
            else {
                float transitionStartHours = currentRadiusHours - nearCurrentCompromiseHours;
                long momentTimestamp = momentGmt.getTime();
                long transitionTimestampStart = (long)(currentGmt.getTime() + transitionStartHours * 3600000f);
                long transitionTimestampEnd = (long)(currentGmt.getTime() + currentRadiusHours * 3600000f);
                long transitionTimestampDelta = transitionTimestampEnd - transitionTimestampStart;
                long momentRelativeTimestamp = momentTimestamp - transitionTimestampStart;
                // t is the moment's position inside the window; if the radius were 3 h and the
                // transition 1 h, the window would span 2 h to 3 h ahead, and a moment 2.5 h ahead
                // would give t = 0.5 and gapMinutes = 60.
                float t = ((float)momentRelativeTimestamp / transitionTimestampDelta);
                long gapMinutes = (long)(transitionTimestampDelta / 60000.0);

                if (currentGmtDifferenceHours < transitionStartHours) {
                    // moment is closest to current, so the current weather has the most advantage
                    reflectCurrent();
                }
                else {
                    interpolateBetweenCurrentAndForecast(t, point, gapMinutes);
                }
            }
		}
		else {
            // forecast may be not relevant or not available
			WeatherPoint firstPoint = null; 
            if (forecast.forecastPoints.size() != 0) {
            	firstPoint = forecast.forecastPoints.get(0);
            }

            // still before the first forecast point, use current weather
            if (point == null && firstPoint != null && momentGmt.getTime() < firstPoint.getStart().getTime()) {
                reflectCurrent();
            }
            else {
                // forecast may have been not loaded
                if (!forecast.have()) {
                	myWeather.clear();
                }
                else if (point == null) {
                	myWeather.clear();
                }
                else {
                    // normal forecast
                    reflectForecast(momentGmt, point);
                }
            }
		}
	}
	

	private void interpolateBetweenCurrentAndForecast(float t, WeatherPoint point, long gapMinutes) {
		// Current weather is loaded first so interpolateWeather blends from it toward the forecast
		// values.
		reflectCurrent();
		Weather w = point.getWeather();
		interpolateWeather(t, myWeather, w, gapMinutes);
	}
	
	private void reflectCurrent() {
		CurrentWeather currentWeather = myHost.location.weather.current;
		Weather weather = currentWeather.getWeather();
		myWeather.setContent(weather);
		myWeather.setExpired(currentWeather.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = currentWeather.getDataProviderId();
		myWeather.link = currentWeather.getWeatherLink();
	}
	
	private void reflectForecast(Date momentGmt, WeatherPoint point) {
		ForecastWeather forecast = myHost.location.weather.forecast;

		String error = forecast.error;
		// A forecast error is copied onto the weather, but the point's content is still used.
		if (error != null) { 
			myWeather.setError(error);
		}

		Weather mainForecastWeather = point.getWeather();
		myWeather.setContent(mainForecastWeather);
		myWeather.apply();
		myWeather.setExpired(false);
		myWeather.updateTime.value = forecast.getUpdateTime();
		myWeather.setSource("forecast");
		myWeather.providerId = forecast.getDataProviderId();
		myWeather.link = forecast.getWeatherLink();
		
		// Without a following point the point's values stay unblended. Example: a point from 12:00
		// to 15:00 and a moment at 13:30 give t = 0.5 and gapMinutes = 180 toward the next point.
		if (point.getNext() != null) {
			Weather nextForecastWeather = point.getNext().getWeather();
			long timestampDelta = point.getEnd().getTime() - point.getStart().getTime();
			long relativeTimestamp = momentGmt.getTime() - point.getStart().getTime();
			float t = (float)relativeTimestamp /timestampDelta;

			long gapMinutes = (long)(timestampDelta / 60000.0);

			interpolateWeather(t, myWeather, nextForecastWeather, gapMinutes);
		}
	}
	
	/**
	 * Blends w1 in place toward w2 by t; the numeric fields follow t directly, while visibility
	 * and clouds use a separate phase.
	 */
	private void interpolateWeather(float t, Weather w1, Weather w2, long gapMinutes) {
		w1.temperature.interpolate(w2.temperature, t);
		w1.wind.speed.interpolate(w2.wind.speed, t);
		w1.wind.gustsSpeed.interpolate(w2.wind.gustsSpeed, t);
		w1.wind.direction.interpolate(w2.wind.direction, t);
		w1.pressure.interpolate(w2.pressure, t);
		w1.humidity.interpolate(w2.humidity, t);
		// visibility and clouds change only during the last 40 minutes of the gap
		float tVisibility =  ((float)((long)(((float)gapMinutes) * t)) - (((float)gapMinutes) - 40f)) / 40f;
		if (tVisibility > 1) tVisibility = 1;
		if (tVisibility >= 0) {
			w1.visibility.interpolate(w2.visibility, tVisibility);
			// Clouds get a transition only when the two cloud values differ; otherwise only
			// visibility is blended.
			if (!RsUtil.equal(w1.sky.clouds.getValue(), w2.sky.clouds.getValue())) {
				w1.sky.setCloudsTransitionPhase(tVisibility);
				w1.sky.cloudsNext.setString(w2.sky.clouds);
			}
		}
	}
	private void debugOverrideWeather() {
		// Each debug component replaces the computed one only if the debug weather provides it, so
		// a partly filled debug weather leaves the rest as computed.
		if (myDebugWeather == null) return;
		
		Weather providedWeather = myWeather;
		Weather debugWeather = myDebugWeather;
		
		if (debugWeather.have) {
			providedWeather.have = true;
		}
		if (debugWeather.temperature.isProvided()) {
			providedWeather.temperature.setNumber(debugWeather.temperature);
		}
		if (debugWeather.sky.clouds.getValue() != null) {
			providedWeather.sky.clouds.setString(debugWeather.sky.clouds);
		}
		if (debugWeather.sky.precipitation.isProvided()) {
			// Setting precipitation clears visibility so the real weather's value is not kept
			// alongside it.
			providedWeather.sky.precipitation.setContent(debugWeather.sky.precipitation);
			providedWeather.visibility.clear(); // reset visibility
		}

		if (debugWeather.sky.thunderstorm.isProvided()) {
			providedWeather.sky.thunderstorm.setContent(debugWeather.sky.thunderstorm);
			providedWeather.sky.description.setValue("Thunderstorm");
			// An active thunderstorm also forces overcast clouds.
			if (debugWeather.sky.thunderstorm.have()) {
				providedWeather.sky.clouds.setValue("overcast");
			}
		}
		if (debugWeather.wind.speed.isProvided()) {
			providedWeather.wind.speed.setNumber(debugWeather.wind.speed);
			providedWeather.wind.speed.calm = debugWeather.wind.speed.calm;
			providedWeather.wind.gustsSpeed.setNumber(debugWeather.wind.gustsSpeed);
		}
		if (debugWeather.wind.direction.isProvided()) {
			providedWeather.wind.direction.setNumber(debugWeather.wind.direction);
			providedWeather.wind.direction.variable = debugWeather.wind.direction.variable;
		}
		if (debugWeather.visibility.isProvided()) {
			providedWeather.visibility.set(debugWeather.visibility);
		}
		if (debugWeather.humidity.isProvided()) {
			providedWeather.humidity.setNumber(debugWeather.humidity);
		}			
	}

	public void setDebugWeather(Weather weather) {
		myDebugWeather = weather;
		if (weather != null) {
			// Later changes to the assigned debug weather invalidate this controller; assigning it
			// also invalidates at once.
			weather.onChange.add(onDebugWeatherChange);
		}
		invalidate();
	}
	
	public void setLimitedDaysCount(int n) {
		if (myLimitedDaysCount == n) return;
		myLimitedDaysCount = n;
		invalidate();
	}
	
	public Weather getDebugWeather() {
		// Created on first request and subscribed, so editing the returned object triggers a
		// recompute.
		if (myDebugWeather == null) {
			myDebugWeather = new Weather();
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		return myDebugWeather;
	}
	
	private EventListener onDebugWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

}
