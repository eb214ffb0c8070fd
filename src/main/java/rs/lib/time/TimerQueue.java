/*
 * Runs queued events in order of due time with one repeating timer, against a clock that stops
 * while the queue is paused. myPauseDelay sums all paused time, so current time minus it is the
 * running clock on which each event's ms is set when inserted. The list stays sorted by ms; the
 * timer delay is always reset for the head event, and the tick listener takes the head off, runs
 * it and reschedules. Removal and reset run events with true instead of letting them fire.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerQueue
{
	private Timer myTimer;
    private ArrayList<TimerQueueEvent> myQueue;
    /**
     * Time when the queue was last paused, used on the next resume to add to myPauseDelay.
     */
    private long myPauseTime            = -1;
    private long myPauseDelay           = 0;
    private boolean myIsPlay            = false;

	public TimerQueue()
	{
        myTimer         = new Timer(1000);
        myQueue         = new ArrayList<TimerQueueEvent>();
        // Counts the time before the first setPlay(true) as paused: built at 1000 ms and started
        // at 5000 ms gives a delay of 4000.
        myPauseTime     = System.currentTimeMillis();
    }
    
    public void dispose()
    {
        // Runs all pending events before the timer and list are dropped.
        reset();
        setPlay(false);
        myTimer     = null;
        myQueue     = null;
    }
    
    /**
     * Recomputes the head delay while running, then starts or stops the timer to match play state
     * and queue size.
     */
    public void apply()
    {
        if(myTimer.isRunning() && myQueue.size() != 0 && myIsPlay)
        {
            updateNextTick();
        }
        
        updateTimer();
    }
    
    public void setPlay(boolean _value)
    {
        
        if(myIsPlay != _value)
        {
            myIsPlay = _value;

            if(!myIsPlay)
            {
                myPauseTime = System.currentTimeMillis();
            }
            else if(myPauseTime != -1)
            {
                myPauseDelay += System.currentTimeMillis() - myPauseTime;
            }
            
            updateTimer();
        }
    }

    private void updateTimer()
    {
        // The timer should run only while playing with at least one event queued.
        boolean flag = myIsPlay && myQueue.size() != 0;
        
        // Acting only on a change keeps the tick listener from being added twice.
        if(myTimer.isRunning() != flag)
        {
            myTimer.setPlay(flag);
            if(flag)
            {
                myTimer.onTick.add(tick);
                updateNextTick();
            }
            else
            {
                myTimer.onTick.remove(tick);
            }
            
        }
    }
    
    private void updateNextTick()
    {
        if(myTimer.isRunning())
        {
            myTimer.stop();
            
            if(myQueue.size() != 0)
            {
                TimerQueueEvent event = myQueue.get(0);
                
                long pausedTime = (System.currentTimeMillis() - myPauseDelay);
                
                // Head due at 10000 with the running clock at 9400 gives 600 ms; an overdue event
                // gives 0.
                long delay = Math.max(0, event.ms - pausedTime);
                
                myTimer.setDelay(delay);
                myTimer.start();
            }
        }
    }
    
    public void reset()
    {
        int i;
        
        int len = myQueue.size();
        
        for(i = 0; i < len; i++)
        {
            TimerQueueEvent timerQueueEvent = myQueue.get(i);
            // Every pending event runs with true before the list is replaced.
            timerQueueEvent.run(true);
        }
        
        myQueue = new ArrayList<TimerQueueEvent>();
        updateTimer();
    }
    
    public TimerQueueEvent insertEvent(TimerQueueEvent _event )
    {
        long pausedTime = (System.currentTimeMillis() - myPauseDelay);
        _event.ms = pausedTime + _event.delay;

        int i;
        long ms;
        
        int len = myQueue.size();
        
        for(i = 0; i < len; i++)
        {
            TimerQueueEvent timerQueueEvent = myQueue.get(i);
            ms = timerQueueEvent.ms;
            
            // Strict comparison places a new event after others with the same due time, so equal
            // times run in insertion order.
            if(_event.ms < ms)
            {
                break;
            }
        }
        
        myQueue.add(i, _event);

        updateTimer();
        
        // A new head changes when the next tick is due, so the delay is recomputed.
        if(i == 0)
        {
            updateNextTick();
        }
        
        return _event;
    }
    
    public void removeEvent(TimerQueueEvent _event)
    {
        int i;
        
        i = myQueue.indexOf(_event);
        
        if(i == -1)
        {
            D.severe("TimerQueue.removeEvent(), event not found");
            return;
        }
        
        myQueue.remove(i);
        _event.run(true);

        updateTimer();
        
        if(i == 0)
        {
            updateNextTick();
        }
    }
    
    private EventListener tick = new EventListener()
    {
        @Override
        public void onEvent(Event _event)
        {
            // The head is taken off before it runs, then the timer is set for the next head.
            TimerQueueEvent timerQueueEvent = myQueue.remove(0);
            timerQueueEvent.run(false);
            
            updateNextTick();
        }
    };
}
