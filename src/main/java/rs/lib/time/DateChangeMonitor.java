/*
 * Fires onChange when the local date of a Moment changes. The date is rechecked whenever the
 * moment changes and, for a live moment, from a timer set to fire just after the next local
 * midnight. validate compares a date code with the last one seen and dispatches only when they
 * differ.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class DateChangeMonitor {
	private Moment myMoment;
	private Timer myLiveDateChangeTimer;
	private int myDateCode;
	
	public DateChangeMonitor(Moment moment) {
		myMoment = moment;
		myMoment.onChange.add(onMomentChange);
		
		myLiveDateChangeTimer = new Timer(1000);
		myLiveDateChangeTimer.onTick.add(onLiveDayChangeTick);
		// myDateCode starts at 0, so this first call dispatches onChange for any nonzero date
		// code.
		validate();
	}
	
	public void dispose()
	{
			myMoment.onChange.remove(onMomentChange);
			myLiveDateChangeTimer.onTick.remove(onLiveDayChangeTick);
			myLiveDateChangeTimer.stop();
	}
	
	private void validate()
	{
		Date date = myMoment.requestLocalTime();
		updateLiveDateChangeTimer(date);	
		
		int dateCode = TimeUtil.computeDateCode(date);
		if (myDateCode != dateCode)
		{
			myDateCode = dateCode;
			onChange.dispatch(null);
		}
	}

	
	private EventListener onMomentChange =  new EventListener()
	{
		public void onEvent(Event event)
		{
			validate(); 
		}
	};
	
	private EventListener onLiveDayChangeTick = new EventListener()
	{
		public void onEvent(Event event)
		{
			validate();
		}
	};
	
	private void updateLiveDateChangeTimer(Date date)
	{
		myLiveDateChangeTimer.stop();
		
		// A moment that is not live is rechecked only on its own change events.
		if (myMoment.isLive())
		{
			long delayMs = findNextDateDelayMs(date);
			myLiveDateChangeTimer.setDelay(delayMs);
			myLiveDateChangeTimer.start();			
		}
	}

	private long findNextDateDelayMs(Date date)
	{
		
		// this example will find currentMs = 08:33:00.333, dateMs = 00:00 of the same day, nextDate = +1day 00:00
		
		long currentMs = date.getTime();
		long dateMs = TimeUtil.getDateMs(date);
		
		long nextDateMs = dateMs + 86400000L; // + one day

		// Adds one second past midnight so the tick lands on the new date. Example: at
		// 08:33:00.333 the delay is 15h26m59.667s plus 1s, giving 15h27m00.667s.
		long duration = nextDateMs - currentMs + 1000;
		
		return duration;
	}
	
	public Signal onChange = new Signal();
}
