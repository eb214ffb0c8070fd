/*
 * Keeps a widget's clock text and AM/PM label in step with the widget's moment. doStart creates a
 * timer and subscribes to its ticks and to system time-format changes, but it does not start the
 * timer; the first doUpdateRemoteViews renders the text and arms the timer. Each tick asks the
 * host to redraw, which comes back through doUpdateRemoteViews, and then re-arms the timer to fire
 * just after the next minute boundary. doDispose unsubscribes and nulls the timer, and both the
 * tick handler and doUpdateRemoteViews treat a null timer as stopped.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.util.Timer;

import yo.app.R;

public class ClockController extends WidgetPartController {
	private Timer myTimer;
	
	private EventListener onTimeFormatChange = new EventListener() {
	
		@Override
		public void onEvent(Event e) {
			myHost.updateRemoteViews();	
			
		}
	};
	
	private EventListener onTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Ticks that arrive after doDispose has nulled the timer are ignored.
			if (myTimer == null) return;
			myHost.updateRemoteViews();
			updateTimer();
		}
	};
	
	public ClockController(WidgetController host) {
		super(host);
	}

	@Override
	protected void doStart() {
		myTimer = new Timer(1000);
		myTimer.onTick.add(onTick);
		RsSystemContext.geti().onTimeFormatChange.add(onTimeFormatChange);
		
		
	}

	@Override
	protected void doDispose() {
		myTimer.onTick.remove(onTick);
		RsSystemContext.geti().onTimeFormatChange.remove(onTimeFormatChange);
		myTimer.stop();
		myTimer = null;
	}

	@Override
	protected void doUpdateRemoteViews(RemoteViews views) {
		// The timer is null before doStart and after doDispose, so no rendering happens outside
		// that window.
		if (myTimer == null) return;
		updateContent(views);
		updateTimer();
	}

	private void updateContent(RemoteViews views) {
		Moment moment = myHost.getModel().getMomentModel().moment;
		TimeFormat timeFormat = RsSystemContext.geti().getTimeFormat();
		Date date = moment.requestLocalTime();
		String text = timeFormat.format(date, false, false);
		views.setTextViewText(R.id.clock, text);
		String ampm = timeFormat.ampm(date);
		// ampm returns an empty string when no AM/PM marker applies; the label is then GONE rather
		// than shown blank, so it takes no layout space.
		boolean are_ampm_on = !("".equals(ampm));
		views.setViewVisibility(R.id.ampm, are_ampm_on ? View.VISIBLE : View.GONE);
		if (are_ampm_on) views.setTextViewText(R.id.ampm, ampm);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(myHost.getContext());
		// The views are pushed for this widget's id here, so the clock shows its new text without
		// waiting for the host.
		appWidgetManager.updateAppWidget(myHost.getModel().getInfo().id, views);
		if (D.TRACE_WIDGET) D.p("ClockController, updated with text: " + text);
	}

	private void updateTimer() {
		Moment moment = myHost.getModel().getMomentModel().moment;
		// The timer is stopped first so only one delay is ever pending; a moment that is not live
		// leaves it stopped, so a fixed time gets no periodic redraw.
		myTimer.stop();
		if (moment.isLive()) {
			// do not configure timer in other cases
		 	Date now = moment.requestLocalTime();
		 	long ms = now.getTime();
		 	long seconds = now.getSeconds();
		 	long seconds_to_edge = 60 - seconds;
		 	long ms_to_edge = 1000 - (ms % 1000);
		 	// Fires 100 ms past the next whole minute: at 10:15:42.300, seconds_to_edge is 18 and
		 	// ms_to_edge is 700, so tick = 700 + 100 + 17000 = 17800 ms.
		 	long tick = ms_to_edge + 100 + 1000 * (seconds_to_edge - 1);
		 	myTimer.setDelay(tick);
			myTimer.start();
		}
	}
}
