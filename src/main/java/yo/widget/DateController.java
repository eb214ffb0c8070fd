/*
 * Renders the widget's date line from the moment's local time and redraws it once a day. The timer
 * is built with the field, but it only gets its delay and starts inside updateTimer, which
 * doUpdateRemoteViews calls after each render. Each tick redraws through the host and re-arms the
 * timer for just after the next day boundary. doDispose detaches the listener and stops the timer.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.app.R;

public class DateController extends WidgetPartController {

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myHost.updateRemoteViews();
			updateTimer();
		}
	};
	
	private Timer myTimer = new Timer(1000);
	
	public DateController(WidgetController host) {
		super(host);
		
	}

	@Override
	protected void doStart() {
		myTimer.onTick.add(onTick);
	}

	@Override
	protected void doDispose() {
		myTimer.onTick.remove(onTick);
		myTimer.stop();
	}

	@Override
	protected void doUpdateRemoteViews(RemoteViews views) {
		updateContent(views);
		updateTimer();
		
	}
	
	private void updateContent(RemoteViews views) {
		Moment moment = myHost.getModel().getMomentModel().moment;
		Date date = moment.requestLocalTime();
		// getDay runs from 0 for Sunday to 6 and getMonth is 0-based, so both index the locale
		// name lists directly.
		String dayName = TimeLocale.getTwoLetterDayNames().get(date.getDay());
		String day = "" + date.getDate();
		int month_index = date.getMonth();
		String monthName = TimeLocale.getShortMonthNames().get(month_index);
		String text = TimeUtil.formatDateTextParts(dayName, monthName, day, RsLocale.getLocaleLang(RsLocale.getLocale()));
		views.setTextViewText(R.id.date, text);

		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(myHost.getContext());
		appWidgetManager.updateAppWidget(myHost.getModel().getInfo().id, views);
	}
	
	private void updateTimer() {
		Moment moment = myHost.getModel().getMomentModel().moment;
		myTimer.stop();
		// When the moment is not live the timer stays stopped and the date is not refreshed on its
		// own.
		if (moment.isLive()) {
			// do not configure timer in other cases
		 	Date now = moment.requestLocalTime();
		 	// The epoch milliseconds are shifted by TimeUtil.timezoneOffset minutes so the day
		 	// remainder below is measured in that zone.
		 	long ms = now.getTime() - TimeUtil.timezoneOffset * 60000L;
		 	// Waits out the rest of the 86,400,000 ms day plus 100 ms: a shifted value 20 hours
		 	// into its day (72,000,000 ms) gives 14,400,100 ms.
		 	long tick = 24 * 3600000L - ms % (24 * 3600000L) + 100;
		 	myTimer.setDelay(tick);
			myTimer.start();
		}
	}
}
