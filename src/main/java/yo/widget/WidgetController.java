/*
 * Base for a widget's controller. It owns the widget's context and a WidgetModel built from its
 * WidgetInfo, and it offers subclasses helpers that fill RemoteViews for the weather icon,
 * pressure and background, plus intents to open the app or broadcast an update. start turns on
 * weather auto-update with long retry intervals unless D.NO_WEATHER_AUTO_UPDATE is set, then calls
 * doStart. updateRemoteViews delegates to doUpdateRemoteViews, and dispose calls doDispose before
 * releasing the model, after which getModel returns null and isDisposed is true.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.Host;
import yo.host.controller.WidgetSelectionController;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {

	protected Context myContext;
	protected WidgetModel myModel;

	private boolean myIsRunning = false;
	
	public WidgetController(Context c, WidgetInfo info) {
		myContext = c;
		myModel = new WidgetModel(info);
	}
	
	public void dispose() {
		// Subclass cleanup runs first while the model still exists; afterwards any method that
		// reads myModel throws NullPointerException.
		doDispose();
		myModel.dispose();
		myModel = null;
	}
	
	public void onWidetInfoUpdated() {
		// The info's location id is copied into the location model before redrawing, so the redraw
		// reads the new location.
		myModel.getLocation().setLocationId(myModel.getInfo().locationId);
		updateRemoteViews();
	}

	public void start() {
		if (D.TRACE_WIDGET) D.p("WidgetController.start(), id=" + getId());
		myIsRunning = true;
		LocationWeather w = myModel.getLocation().weather;
		if (!D.NO_WEATHER_AUTO_UPDATE) {
			CurrentWeather current = w.current;
			// Current weather and forecast each get their own long retry schedule before
			// auto-update is switched on.
			current.metar.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			current.setAutoUpdate(true);
			ForecastWeather f = w.forecast;
			f.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			f.setAutoUpdate(true);
		}

		doStart();
	}

	public void onReceive(Intent it) {
	}
	
	public void onUpdate() {
	}
	
	public void onAppWidgetOptionsChanged() {
	}
	
	public Context getContext() {
		return myContext;
	}
	
	public int getId() {
		return myModel.getInfo().id;
	}
	
	public boolean isRunning() {
		return myIsRunning;
	}
	
	public void updateRemoteViews() {
		doUpdateRemoteViews();
	}
	
	protected void launchApp() {
		launchApp(null, null);
	}
	
	protected void launchApp(String date, String time) {
		String locationId = myModel.getLocation().getLocationId();
		Intent i = new Intent(this.myContext, AppActivity.class);
		i.setAction("open");
		// NEW_TASK is required when starting an activity from a non-activity Context; SINGLE_TOP
		// reuses an AppActivity already at the top of its task.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		i.setFlags(flags);
		i.putExtra("locationId", locationId);
		i.putExtra("date", date);
		i.putExtra("time", time);
		myContext.startActivity(i);

	}
	
	protected int pickWeatherIconId(int iconBaseId, Weather w, boolean isAtNight) {
		int index = myModel.getWeatherIconPicker().pickForDayTime(w, isAtNight);
		// Relies on icon resources sitting at consecutive ids after iconBaseId: a base of 1000
		// with picker index 3 gives 1003, and -1 from the picker passes through unchanged.
		int resultId = index != -1 ? iconBaseId + index : -1;
		return resultId;
	}
	
	protected void updateWeatherIcon(RemoteViews views, int widgetId, int iconBaseId) {
		Weather w = myModel.getMomentModel().weather;
		// INVISIBLE rather than GONE keeps the icon's space in the layout when weather is missing
		// or expired.
		int visibility = w.have && !w.isExpired() ? View.VISIBLE : View.INVISIBLE;
		
		views.setViewVisibility(R.id.weather_icon, visibility);
		if (visibility == View.VISIBLE) {
			int resId2 = pickWeatherIconId(iconBaseId, w, myModel.getMomentModel().isNight());
			views.setImageViewResource(R.id.weather_icon, resId2);
		}
	}
	
	protected void updatePressure(RemoteViews views, int textViewId) {
		Weather w = myModel.getMomentModel().weather;
		Pressure pressure = w.pressure;
		
		String connector = " ";
		String text = RsLocale.get("Pressure") + connector;
		// A pressure error or missing weather shows the label followed by "?".
		if (pressure.error == null && w.have) {
			text += WeatherUtil.formatPressureValue(w);
			if (!Float.isNaN(pressure.trend)) {
			}
		} else {
			text += "?";
		}
	
		views.setTextViewText(textViewId, text);
	}

	protected void updateBackground(RemoteViews views, int backgroundViewId) {
		int res = 0;
		res = R.drawable.small_widget_background;
		views.setImageViewResource(backgroundViewId, res);
		String locationId = myModel.getLocation().getResolvedId();
		String selectedId = Host.geti().getWidgetSelectionController().getLocationId();		
		String home_id = Host.geti().getModel().getLocationManager().getSafeHomeId();
		// The widget is highlighted when its resolved location is the one the selection controller
		// currently holds and is not the home location.
		boolean unreadWeather = RsUtil.equal(locationId, selectedId) && !RsUtil.equal(locationId, home_id);
		float transparency;
		int color;
		if (unreadWeather) {
			transparency = 0.8f;
			color = 0x117eb1;
		} else {
			transparency = Host.geti().getModel().getWidgetInfos().getBackgroundAlpha();
			color = 0x02192e;
		}
		
        // The float is scaled to the 0 to 255 range: 0.8 gives (int)(0.8 * 255) = 204.
        views.setInt(backgroundViewId, "setAlpha", (int) (transparency * 255));
        // ORing in 255 << 24 fills the alpha byte so the filter colour itself is opaque;
        // translucency comes only from setAlpha.
        views.setInt(backgroundViewId, "setColorFilter", color | (255 << 24));
	}
	
	protected PendingIntent createWallpaperPendingIntent() {
		Intent i = new Intent(myContext, NanoWidgetProvider.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myModel.getInfo().id);	
		i.putExtra("locationId", myModel.getLocation().getLocationId());
		String date = null;
		i.putExtra("date", date);
		// Each call takes a new request code, so getBroadcast creates a separate PendingIntent
		// instead of matching an earlier one whose extras FLAG_UPDATE_CURRENT would overwrite. The
		// counter is static and shared by all controllers.
		requestCounter++;
		PendingIntent res = PendingIntent.getBroadcast(
				myContext, 
            requestCounter, 
            i,
            PendingIntent.FLAG_UPDATE_CURRENT);
		return res;
	}
	
	protected abstract void doStart();
	protected abstract void doUpdateRemoteViews();
	protected abstract void doDispose();
	
	/**
	 * 
	 * @param locationId
	 * @return true if it was selected
	 */
    protected boolean tryToSelect(String locationId) {
    	boolean res = false;
		// Nothing is selected unless the wallpaper is playing.
		if (Host.geti().isWallpaperPlaying()) {
		    WidgetSelectionController controller = Host.geti().getWidgetSelectionController();
		    Moment m = myModel.getMomentModel().moment;
		    LocationManager lm = Host.geti().getModel().getLocationManager();
		    String oldId = controller.getLocationId();
		    String resolvedId = lm.resolveId(oldId);
		    
			// Selects when the controller's moment differs, or when locationId matches neither the
			// stored id nor its resolved form. With the same moment and oldId resolving to
			// locationId, nothing changes and false is returned.
			if ((!controller.getMoment().equals(m)) || (!RsUtil.equal(oldId, locationId) && !RsUtil.equal(resolvedId, locationId))) {
		        controller.setSelection(locationId, m);
		        res = true;
			}
		}
		
		return res;
	}
	
	public WidgetModel getModel() {
		return myModel;
	}
	
	public static int requestCounter = 0;
	public boolean isDisposed() {
		return myModel == null;
	}

}
