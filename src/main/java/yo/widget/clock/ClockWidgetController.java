/*
 * Builds and pushes the RemoteViews for a home-screen clock widget that shows time, date, location
 * name, temperature, weather icon and wind. doStart wires three triggers to updateRemoteViews: the
 * moment model's change event, the host's widget selection event and a screen-on broadcast.
 * doDispose removes all three and disposes the date and clock sub-controllers, so the two calls
 * must be paired. Each update picks a layout by provider and size, lets DateController and
 * ClockController fill their parts, adds location and weather text and click targets, then sends
 * the views to AppWidgetManager.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.ClockController;
import yo.widget.DateController;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class ClockWidgetController extends WidgetController {
	private DateController myDateController;
	private ClockController myClockController;
	/**
	 * Rebuilds the views whenever the widget's moment model reports a change.
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (D.TRACE_WIDGET) D.p("ClockWidgetController.onMomentModelChange()");
			updateRemoteViews();
		}
	};
	private EventListener onWidgetSelectionChange = new EventListener() {
		public void onEvent(Event event) {
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			// The selected moment is copied only when the event's location equals this widget's
			// location ID or its resolved ID, and invalidateAll then apply recomputes the moment
			// model; the views are refreshed in either case.
			if (RsUtil.equal(myModel.getLocation().getLocationId(), e.locationId) || RsUtil.equal(myModel.getLocation().getResolvedId(), e.locationId)) {
				MomentModel dayModel = myModel.getMomentModel();
				dayModel.moment.assign(e.moment);
				dayModel.invalidateAll();
				dayModel.apply();	
			}
			updateRemoteViews();
		}
	};
	
	public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo);
		myDateController = new DateController(this);
		myClockController = new ClockController(this);
	
	}
	
	@Override
	protected void doStart() {
		// Draws once right away so the widget has content before any event arrives.
		updateRemoteViews();
		myModel.getMomentModel().onChange.add(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.add(onWidgetSelectionChange);
		myDateController.start();
		myClockController.start();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// doDispose unregisters this receiver, so doDispose must only follow doStart.
		myContext.registerReceiver(myScreenOnBroadcastReceived, filter);
	}

	@Override
	protected void doDispose() {
		myContext.unregisterReceiver(myScreenOnBroadcastReceived);
		myModel.getMomentModel().onChange.remove(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.remove(onWidgetSelectionChange);
		myDateController.dispose();
		myClockController.dispose();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void doUpdateRemoteViews() {
		if (D.TRACE_WIDGET) D.p("ClockWidgetController.doUpdateRemoteViews(), id=" + getId());
		int layoutId = R.layout.clock_widget_layout;
		// Provider 6 uses the small layout family; every other provider uses the standard one.
		if (myModel.getInfo().providerId == 6) {
			layoutId = R.layout.clock_small_widget_layout;
		}
		// Size options exist only from API 16. Example: a provider-6 widget with a minimum of
		// 320x60 gets the _58 layout, and a standard one with minimum height 150 gets the _145
		// layout; below the thresholds the defaults stay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			AppWidgetManager manager = AppWidgetManager.getInstance(myContext);
			Bundle options = manager.getAppWidgetOptions(myModel.getInfo().id);
			int cellWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int cellHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);			
			if (myModel.getInfo().providerId == 6) {
				if (cellHeight >= 58 && cellWidth >= 300) layoutId = R.layout.clock_small_widget_layout_58;
			} else {
				if (cellHeight >= 145)  layoutId = R.layout.clock_widget_layout_145;
			}
		}
		
		RemoteViews views = new RemoteViews(myContext.getPackageName(), layoutId);
		updateBackground(views, R.id.widget_background);
	
		// The sub-controllers fill their views first; if the location lookup below fails, the
		// method returns before updateAppWidget and the widget keeps what it last showed.
		myDateController.updateRemoteViews(views);
		myClockController.updateRemoteViews(views);
		
		String id = myModel.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
			
		if (info == null) {
			D.severe("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
			return;
		}
		
		views.setTextViewText(R.id.location_name, info.getName());
		
		Weather weather = this.myModel.getMomentModel().weather;
		views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
								
		updateWeatherIcon(views, R.id.weather_icon, R.drawable.weather_icons_large_00);
	
		views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
		
		PendingIntent pendingIntent = createWallpaperPendingIntent();
		views.setOnClickPendingIntent(R.id.root, pendingIntent);
	
		Intent i;
		// From API 19 a tap on the time opens the alarm list; older versions open the set-alarm
		// screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		} else {
			i = new Intent(AlarmClock.ACTION_SET_ALARM);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This and the date tap both use request code 0, but their intents differ in action, so
		// they stay separate PendingIntents.
		pendingIntent = PendingIntent.getActivity(myContext, 0, i, 0);
		views.setOnClickPendingIntent(R.id.time, pendingIntent);
		
		i = new Intent(Intent.ACTION_VIEW);
		i.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		// The date tap is wired only when the component resolves to an installed activity;
		// otherwise the date view gets no click handler.
		if (RsAndroidUtil.isCallable(myContext, i)) {
			pendingIntent = PendingIntent.getActivity(myContext, 0, i, 0);
			views.setOnClickPendingIntent(R.id.date, pendingIntent);
		}
		
		AppWidgetManager manager = AppWidgetManager.getInstance(myContext);
		manager.updateAppWidget(this.getId(), views);		
	};
	
	@Override
	public void onAppWidgetOptionsChanged() {
		// Rebuilds after a resize so the size-based layout choice is made again.
		super.onAppWidgetOptionsChanged();
		this.updateRemoteViews();
	}
	
	@Override
	public void onUpdate() {
		updateRemoteViews();
	}
	
	@Override
	public void onReceive(Intent intent) {
		super.onReceive(intent);
		// Base handling runs first; without a model there is nothing to select.
		if (myModel == null) return;
		
		Bundle extras = intent.getExtras();
    	String locationId = extras.getString("locationId");
    	if (locationId != null) {
    		// A broadcast carrying a location either selects it or, when tryToSelect returns
    		// false, opens the app.
    		if (!tryToSelect(locationId)) {
		    	launchApp();
    		}
    		
    	}
	}
	
	/**
	 * Redraws as soon as the display turns on so the shown time and weather catch up.
	 */
	private BroadcastReceiver myScreenOnBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				updateRemoteViews();					
			}
			
		}
	};
	
}
