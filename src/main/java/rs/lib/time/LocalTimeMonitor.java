/*
 * Tracks which of a list of hour-stamped states is current for a Moment's local time and
 * dispatches onEvent when it changes. setEvents and setMoment supply the inputs, and moment
 * changes and timer ticks call validateEvent. That method finds the current index and, for a live
 * moment, rearms the timer to fire at the next event's hour. The last event covers the hours
 * before the first one, wrapping past midnight. myIndex caches the last search position, so each
 * lookup walks only from there.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class LocalTimeMonitor {
	public Signal onEvent;
	
	
	private Moment myMoment;
	private Timer myTimer;
	private List<LocalTimeMonitorEvent> myEvents;
	/**
	 * Stays -1 until the first event is chosen, so the first successful validation always
	 * dispatches.
	 */
	private int myEventIndex = -1;
	private String myName;
	private int myIndex = 0;
	
	public LocalTimeMonitor() {
		this(null);
	}
	
	public LocalTimeMonitor(Moment moment) {
		if (moment != null)
		{
			myMoment = moment;
			myMoment.onChange.add(onMomentChange);
		}
		
		// initialize timer
		myTimer = new Timer(1000);
		myTimer.onTick.add(tick);

		// initialize events
		myEvents = new ArrayList<LocalTimeMonitorEvent>();
		updateTimer ();
		
		onEvent = new Signal();
	}
	
	public void dispose() 
	{
		myTimer.stop();
		myTimer.onTick.remove(tick);
		
		if (myMoment != null)
		{
			myMoment.onChange.remove(onMomentChange);
		}
	}
	
	private EventListener onMomentChange = new EventListener()
	{
		public void onEvent(Event event) 
		{
			validateEvent();
			updateTimer ();		
		}
	};
	
	private EventListener tick = new EventListener()
	{
		public void onEvent(Event event) 
		{
			validateEvent();			
		}		 
	};
	
	private void validateEvent()
	{
		// Without a moment or events nothing can be chosen, and the previous index stays as it
		// was.
		if (myMoment == null || myEvents.size() == 0) return;
		
		int eventIndex = findCurrentEventIndex();
		if (myEventIndex != eventIndex)
		{
			myEventIndex = eventIndex;
			LocalTimeMonitorEvent eventCurrent = myEvents.get(eventIndex);
			// Dispatches a new event built from the hour and state, not the stored object.
			LocalTimeMonitorEvent event = new LocalTimeMonitorEvent(eventCurrent.realHour, eventCurrent.state);
			onEvent.dispatch(event);
		}
		
		if (myMoment.isLive())
		{
			updateTimer();
		}
	}
	
	private int findCurrentEventIndex()
	{
		float localHour = myMoment.getLocalRealHour();

		int len = myEvents.size();

		int safety = 1000;
		
		// step back until the event at myIndex is not later than the current hour
		while (!(localHour >= myEvents.get(myIndex).realHour))
		{
			// Before the first event's hour, the day's last event is still in effect. Example:
			// with events at 6 and 20, hour 3 gives index 1.
			if (myIndex == 0) return len - 1;

			myIndex--;
			
			safety--;
			if (safety == 0)
			{
				D.severe("Infinite loop in LocalTimeMonitor");
				return 0;
			}
		}
		
		// step forward while the next event has already started
		while (true)
		{
			// Reaching the last event means no later one has started. Example: with events at 6,
			// 12 and 20 and hour 14, the loop steps from 0 to 2, sees 14 < 20 and returns 1.
			if (myIndex == len - 1) return myIndex;
			

			myIndex++;
			
			if (localHour < myEvents.get(myIndex).realHour)
			{
				myIndex--;
				return myIndex;
			}
			
			safety--;
			if (safety == 0)
			{
				D.severe("Infinite loop in LocalTimeMonitor");
				return 0;
			}
		}
	}
	
	public void setEvents (List<LocalTimeMonitorEvent> events)
	{
		// Sorts the caller's list in place; findCurrentEventIndex relies on ascending hours.
		sort(events);
		myEvents = events;
		// Reset because the cached position may be out of range for the new list.
		myIndex = 0;
		if (myMoment != null) 
		{
			validateEvent();
		}
	}
	
	public static void sort (List<LocalTimeMonitorEvent> events)
	{
		Collections.sort(events, new Comparator<LocalTimeMonitorEvent>() {
			public int compare(LocalTimeMonitorEvent m0, LocalTimeMonitorEvent m1) 
			{	
				return Float.compare(m0.realHour, m1.realHour);			
			}		
		});
	}
	
	public void setMoment (Moment moment)
	{
		if (moment == null)
		{
			D.severe("LocalTimeMonitor.setMoment(), moment is undefined");
			return;
		}
		
		if (moment == myMoment) return;
	
		if (myMoment != null)
		{
			myMoment.onChange.remove(onMomentChange);
		}
		
		myMoment = moment;
		myMoment.onChange.add(onMomentChange);
		
		validateEvent();
		updateTimer ();
	}
	
	private void updateTimer ()
	{
		boolean isLiveMoment = myMoment != null && myMoment.isLive() && myEvents.size() != 0;
		if (!isLiveMoment)
		{
			myTimer.stop();
			return;
		}
		long delay = computeLiveTimerDelay();
		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	private long computeLiveTimerDelay ()
	{	
		float localHour = myMoment.getLocalRealHour();
		
		// After the last event the next one wraps to the first. Example: current event at 20, next
		// at 6, local hour 22: h = -16 + 24 = 8 hours, so the delay is 28,800,000 ms.
		int nextEventIndex = (myEventIndex + 1) % myEvents.size();
		float nextEventHour = myEvents.get(nextEventIndex).realHour;
		float h = nextEventHour - localHour;
		if (h < 0) h += 24;
		
		long delay = (long)(h * 60 * 60 * 1000);
		
		
		if (delay < 0) 
		{
			D.severe("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + myName);
			delay = 0;
		}
		return delay;
	}
	
	public LocalTimeMonitorEvent getEvent()
	{
		// Null before any event is chosen, or when the index lies past the end of a shorter list.
		return myEventIndex != -1 && myEventIndex <= myEvents.size() - 1 ? myEvents.get(myEventIndex) : null;
	}
	
	public String getState()
	{
		LocalTimeMonitorEvent event = getEvent();
		return event == null ? null : event.state;
	}
}
