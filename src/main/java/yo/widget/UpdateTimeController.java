/*
 * Shows how old the widget's weather is and refreshes that text each time the age passes a whole
 * minute. doUpdateRemoteViews writes the text into the given views without pushing them to
 * AppWidgetManager itself, then re-arms the timer. Each tick redraws through the host and repeats
 * the cycle.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class UpdateTimeController extends WidgetPartController {
	
	private EventListener onTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			myHost.updateRemoteViews();
			updateTimer();
			
		}
	};
	
	public UpdateTimeController(WidgetController host) {
		super(host);
	}

	private Timer myTimer = new Timer(1000);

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
	
	private void updateTimer() {
		Weather weather = myHost.getModel().getMomentModel().weather;
		myTimer.stop();
		
		long age = WeatherUtil.getWeatherAgeSec(weather);
		
		if (age == -1) return; // no weather age, timer stays stopped
			// Waits until just past the next whole minute of age: an age of 125 s gives 125 % 60 =
			// 5, so the wait is 56 s, landing 1 s after the age reaches 180 s.
			long waitSec = 60 - (age % 60) + 1;
			myTimer.setDelay(waitSec * 1000);
			myTimer.start();
		
	}

	private void updateContent(RemoteViews views) {
		Weather weather = myHost.getModel().getMomentModel().weather;
		String text = WeatherUtil.formatUpdateTime(weather);
		views.setTextViewText(R.id.update_time, text);
	}
	
	

}
