/*
 * Keeps an ongoing notification that shows the home location's temperature, sky and wind, in step
 * with user settings. start creates a NotificationModel, runs update once and subscribes to
 * Options changes. While notifications are enabled, update also listens to the model's MomentModel
 * and switches weather auto-updating on, and each change event re-renders. render uses a custom
 * RemoteViews layout from Honeycomb on, or a plain title and text before that, with a small icon
 * named after the rounded temperature. dispose detaches both listeners and releases the model;
 * update dereferences myModel, so start must come first.
 */
package yo.host.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsNotification;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.weather.WeatherIcon;

public class NotificationController {
	private NotificationModel myModel;
    /**
     * Both listeners just call update, which re-checks the enabled option and redraws; they are
     * fields so the same instances can be removed later.
     */
    private EventListener onOptionsChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			update();
		}
	};
	
    private EventListener onMomentModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			update();
		}
	};
	
	/**
	 * Last applied enabled state. It starts false, so a first update with notifications off does
	 * nothing and renders nothing.
	 */
	private boolean myIsNotificationsEnabled = false;
	public NotificationController() {
		RsSystemContext.geti().getContext();
	}
	
	public void start(){
		// A second call is reported through D.severeStackTrace but does not stop, and a new model
		// still replaces the current one.
		if (myModel != null) D.severeStackTrace("NotificationController.start() called for the second time");
		myModel = new NotificationModel();

		// The first update runs before subscribing to Options.onChange, so the state is set up
		// before any change events arrive.
		update();
		
		Options.geti().onChange.add(onOptionsChange);
	}
	
	public void dispose () {
		// Returns early if start was never called or dispose already ran.
		if (myModel == null) return;
		
		Options.geti().onChange.remove(onOptionsChange);
		MomentModel momentModel = myModel.getMomentModel();
		momentModel.onChange.remove(onMomentModelChange);
		myModel.dispose();
        myModel = null;		
	}
	
	private void update () {
		Location location = myModel.getLocation();
		location.name = "Notification";
        LocationWeather lw = location.weather;
		CurrentWeather current = lw.current;
		ForecastWeather forecast = lw.forecast;
		MomentModel momentModel = myModel.getMomentModel();
		boolean notificationsEnabled = OptionsNotification.isNotificationsEnabled();

        // Before Lollipop, the notification exists only when the temperature option is also on;
        // from Lollipop on, the general flag alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationsEnabled = notificationsEnabled && OptionsNotification.isTemperatureEnabled();
        }
		
		// Listeners and auto-update are toggled only when the effective state changes, so repeated
		// option events don't add the moment listener twice.
		if (myIsNotificationsEnabled != notificationsEnabled) {
			myIsNotificationsEnabled = notificationsEnabled;
			
			if (!notificationsEnabled) {
				removeTemperatureNotification();
				momentModel.onChange.remove(onMomentModelChange);
				current.setAutoUpdate(false);
				forecast.setAutoUpdate(false);
				// Returns before render, so switching off only cancels the posted notification and
				// stops updates.
				return;
			}
			else {	
				momentModel.onChange.add(onMomentModelChange);
				// The location is pointed at the home location before auto-updates start, so
				// fetched weather belongs to it.
				location.setLocationId(Location.ID_HOME);
				if (!D.NO_WEATHER_AUTO_UPDATE) {
					// Long retry intervals are installed before auto-update is switched on for
					// current and forecast weather; D.NO_WEATHER_AUTO_UPDATE skips all four calls.
					current.metar.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
					current.setAutoUpdate(true);
					forecast.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
					forecast.setAutoUpdate(true);
				}
			}
		}
		// Re-renders on every event while enabled, including option changes that leave the enabled
		// state unchanged.
		if (myIsNotificationsEnabled) render();
	}
	
	
	/**
	 * Notification rendering
	 */
	
	private void render() {
		Context context = RsSystemContext.geti().getContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context);
		// priority supported from API 16
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Maximum priority when the temperature option is on, minimum otherwise; setPriority
			// is only called from Jelly Bean on.
			mBuilder.setPriority((OptionsNotification.isTemperatureEnabled() ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_MIN));
		}
		// Always public before Lollipop; from Lollipop on, secret unless the lock-screen option is
		// set.
		mBuilder.setVisibility((OptionsNotification.showOnLockScreen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            customUpdateNotificationBuilder(mBuilder);
        }
        else{
            classicUpdateNotificationBuilder(mBuilder);
        }

		Intent mainIntent = new Intent(context, AppActivity.class);
		// SINGLE_TOP reuses the activity if it is already on top. FLAG_UPDATE_CURRENT with request
		// code 0 keeps refreshing one pending intent instead of creating new ones.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mBuilder.setContentIntent(
				PendingIntent.getActivity(context, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		
		mBuilder.setShowWhen(false);
		mBuilder.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so neither a swipe nor a tap removes it.
		mBuilder.setOngoing(true);
		// Posting under the same fixed id replaces the previous notification rather than adding
		// another on each update.
		mNotificationManager.notify(TEMPERATURE_NOTIFICATION_ID, mBuilder.build());
	}
	

	private void customUpdateNotificationBuilder(NotificationCompat.Builder mBuilder){
        // True for a set of manufacturer and model-prefix combinations, some also requiring
        // Lollipop or later; on those devices the text views get explicit colors instead of the
        // layout's own.
        boolean isModelForTextColorDark =
                Build.MANUFACTURER.toLowerCase().indexOf("Meizu".toLowerCase()) == 0 && (
                Build.MODEL.toLowerCase().indexOf("M3".toLowerCase()) == 0
                        || Build.MODEL.toLowerCase().indexOf("m2 note".toLowerCase()) == 0
                        || Build.MODEL.toLowerCase().indexOf("M353".toLowerCase()) == 0
                        || Build.MODEL.toLowerCase().indexOf("PRO 5".toLowerCase()) == 0
        ) || Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.MODEL.indexOf("Nexus") == -1
                && Build.MODEL.indexOf("Y") == -1
                || Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (Build.MODEL.toLowerCase().indexOf("Redmi Note 2".toLowerCase()) != -1
                || Build.MODEL.toLowerCase().indexOf("Redmi 3".toLowerCase()) != -1
                || Build.MODEL.toLowerCase().indexOf("MI 4S".toLowerCase()) != -1)
                || Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ;
        int textTitleColor;
        int textColor;
        if(isModelForTextColorDark) {
            textTitleColor = -1;
            textColor = -1;
            D.p("before titleColor=" + String.valueOf(textTitleColor));
            D.p("before textColor=" + String.valueOf(textColor));
            // 0xde000000 | 0x00ffffff gives 0xdeffffff and 0x8a000000 | 0x00ffffff gives
            // 0x8affffff: white with alpha 0xde for the title and 0x8a for the other text.
            textTitleColor = 0xde000000 | 0x00ffffff;
            textColor = 0x8a000000 | 0x00ffffff;
        } else{
            // -1 acts as a marker for keeping the layout's color, and the setTextColor calls below
            // are skipped for it.
            textTitleColor = -1;
            textColor = -1;
        }

        Context context = RsSystemContext.geti().getContext();
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        mBuilder.setContent(contentView);
        MomentModel momentModel = myModel.getMomentModel();
        Weather weather = momentModel.weather;
        String smallIconName = findSmallIconFileName();
        mBuilder.setSmallIcon(
                context.getResources()
                        .getIdentifier(smallIconName, "drawable", context.getPackageName())
        );
        Host host = Host.geti();
        int weatherIcon = host.getModel().getWeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
        String weatherIconName = "ic_yowindow";
        // A picker result of -1 keeps the generic ic_yowindow drawable; any other code maps to a
        // zero-padded weather_icons_ name.
        if(weatherIcon != -1) {
            weatherIconName = "weather_icons_" + StringUtil.zeroPad(weatherIcon);
        }
        // The icon and its circular background are made INVISIBLE, still taking their space, when
        // the picker reports UNSUPPORTED.
        boolean isWeatherIconExist = (weatherIcon != WeatherIcon.UNSUPPORTED);
        contentView.setImageViewResource(
                R.id.weather_icon,
                context.getResources()
                        .getIdentifier(weatherIconName, "drawable", context.getPackageName())
        );
        contentView.setViewVisibility(R.id.weather_icon, isWeatherIconExist ? View.VISIBLE : View.INVISIBLE);
        contentView.setViewVisibility(R.id.weather_icon_background, isWeatherIconExist ? View.VISIBLE : View.INVISIBLE);
        Location location = myModel.getLocation();
        String locationId = location.getLocationId();
        String locationName = "?";
        // Without a location id the name shows as "?".
        if(locationId != null) {
            locationName = location.getInfo().getName();
        }
        String sky = "";
        // Sky text is added only for present, unexpired weather with a non-empty description, and
        // is followed by ". " so the top line reads "<sky>. <name>".
        if (weather.have && !weather.isExpired()) {
            String srcSky = weather.sky.description.getValue();
            if(srcSky != null && !"".equals(srcSky)){
                sky = SkyDescriptionLocale.get(srcSky) + ". ";
            }
        }
        String topText = sky + locationName;
        String bottomText = "";
        // The wind line stays empty when weather is missing or expired, or when formatWind returns
        // null because speed is unknown.
        if (weather.have && !weather.isExpired()) {
            String windText = formatWind(weather);
            if (windText != null) {
                String wind = RsLocale.get("Wind");
                bottomText = wind + " " + windText;
            }
        }
        contentView.setTextViewText(R.id.top, topText);
        if(textTitleColor != -1) {
            contentView.setTextColor(R.id.top, textTitleColor);
        }
        contentView.setTextViewText(R.id.bottom, bottomText);
        if(textColor != -1) {
            contentView.setTextColor(R.id.bottom, textColor);
        }
        contentView.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false, true));
        if(textColor != -1) {
            contentView.setTextColor(R.id.temperature, textColor);
        }

        int color;
        // Picks one of three RGB pairs by cloud state, night value first. The mostlyCloudy check
        // comes before isOvercast, so it wins if both would match.
        if (RsUtil.equal(weather.sky.clouds.getValue(), "mostlyCloudy")) {
		    color = momentModel.isNight() ? 0x31444A : 0x4B7D94;
	    }
	    else if (weather.sky.isOvercast()) {
		    color = momentModel.isNight() ? 0x3B4143 : 0x9AA2A5;
	    }
	    else {
		    color = momentModel.isNight() ? 0x222F55 : 0x017EBC;
	    }

        contentView.setViewVisibility(R.drawable.notification_background, View.INVISIBLE);
        contentView.setImageViewResource(R.id.weather_icon_background, R.drawable.notification_circle_background);
        // ORing with 0xff000000 makes the RGB value fully opaque before it is applied as a color
        // filter on the circle background.
        contentView.setInt(R.id.weather_icon_background, "setColorFilter", 0xff000000 | color);
    }

    /**
     * Pre-Honeycomb path puts the same sky, location and wind text into the standard title and
     * text fields, without icon tint or text colors.
     */
    private void classicUpdateNotificationBuilder(NotificationCompat.Builder mBuilder){
        Context context = RsSystemContext.geti().getContext();
        Location location = myModel.getLocation();

        MomentModel momentModel = myModel.getMomentModel();
        String locationId = location.getLocationId();
        String locationName = "?";
        if(locationId != null) {
            locationName = location.getInfo().getName();
        }

        Weather weather = momentModel.weather;
        String sky = "";
        if (weather.have && !weather.isExpired()) {
            String srcSky = weather.sky.description.getValue();
            if(srcSky != null) {
                sky = SkyDescriptionLocale.get(srcSky) + ".";
            }
        }
        // With no sky text, the title begins with a single space before the name.
        String topText = sky + " " + locationName;
        String bottomText = "";
        if (weather.have && !weather.isExpired()) {
            String windText = formatWind(weather);
            if (windText != null) {
                String wind = RsLocale.get("Wind");
                bottomText = wind + " " + windText;
            }
        }
        mBuilder.setContentTitle(topText);
        mBuilder.setContentText(bottomText);
        String smallIconName = findSmallIconFileName();
        mBuilder.setSmallIcon(context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName()));
    }


	/**
	 * Returns null when speed is NaN. Otherwise it joins speed, an optional "-gust", the unit
	 * postfix, then either the localized Variable or the direction in parentheses. Signs are
	 * dropped with Math.abs, and a gust within 0.01 of the speed is left out.
	 */
	private String formatWind (Weather weather) {
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		String res = null;
		if (!Float.isNaN(speed)) {
			res = UnitManager.geti().formatAspect("wind_speed", Math.abs(speed), false);
			float gust = wind.gustsSpeed.getValue();
			if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
				res += "-" + UnitManager.geti().formatAspect("wind_speed", Math.abs(gust), false);
			}
			res += " " + Units.getPostfix(UnitManager.geti().getUnitSystem().getUnit("wind_speed"));
			if (wind.direction.variable) res += " " + RsLocale.get("Variable");
			else {
				float dir = wind.direction.getValue();
				if (!Float.isNaN(dir)) {
					res += " (" + WeatherUtil.formatWindDirection(dir, true, false) + ")";
				}
			}
		}
		return res;
	}
	
	/**
	 * Converts the temperature from the cwf unit system to the user's unit, rounds it, clamps it
	 * to -60..130 and names the drawable tN, or t_N for negatives. 22.6 gives t23, -75 gives t_60,
	 * 200 gives t130, and NaN gives ic_yowindow_transparent.
	 */
	private String findSmallIconFileName () {
		Weather weather = myModel.getMomentModel().weather;
		float cwfTemperature = weather.temperature.getValue();
		UnitManager umgr = UnitManager.geti();
		UnitSystem cwfus = umgr.getUnitSystem("cwf");
		String targetTemperatureUnit = UnitManager.geti().getUnitSystem().getUnit("temperature");
		String sourceTemperatureUnit = cwfus.getUnit("temperature");
		float temperatureInCurrentUnits = UnitConverter.geti().convert(sourceTemperatureUnit, targetTemperatureUnit, cwfTemperature);
		
		// Expired weather is forced to NaN so a stale temperature falls back to the transparent
		// icon.
		if (weather.isExpired()) temperatureInCurrentUnits = Float.NaN;
		
		String res = "ic_yowindow_transparent";
		if (!Float.isNaN(temperatureInCurrentUnits)) {
			int t_ = 0;
			if (temperatureInCurrentUnits >= 0) {
				if (temperatureInCurrentUnits > 130) t_ = 130;
				else t_ = Math.round(temperatureInCurrentUnits);
			}
			else{
				if (temperatureInCurrentUnits < -60) t_ = -60;
				else t_ = Math.round(temperatureInCurrentUnits);
			}
			if (t_ >= 0) res = "t" + Integer.toString(t_);
			else res = "t_" + Integer.toString(Math.abs(t_));
		}
		return res;
	}
	
	private void removeTemperatureNotification () {
		Context context = RsSystemContext.geti().getContext();
		NotificationManager mNotificationManager = (NotificationManager) context
		    .getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the same id that render posts under, removing the ongoing notification.
		mNotificationManager.cancel(TEMPERATURE_NOTIFICATION_ID);
	}
	
	public NotificationModel getModel () {
		return myModel;
	}
	
	/**
	 * Shared by notify in render and cancel in removeTemperatureNotification, so both act on one
	 * notification.
	 */
	private static final int TEMPERATURE_NOTIFICATION_ID = 30;
}
