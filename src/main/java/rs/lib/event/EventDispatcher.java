/*
 * Keeps a list of listeners for each event type and calls them when an event of that type is
 * dispatched. The call happens either at once on the caller's thread or as one queued task per
 * listener on a thread controller. Each dispatch sets this dispatcher as the event's target and
 * returns true.
 */
package rs.lib.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.thread.IThreadController;

public class EventDispatcher {

	private Map<String,List<EventListener>> myListenersMap = new HashMap<String,List<EventListener>>();
	
	public void addEventListener (String type, EventListener listener) {
		
		List<EventListener> listeners = myListenersMap.get(type);
		if (listeners == null) {
			// A copy-on-write list lets listeners add or remove listeners during a dispatch,
			// because the loop keeps iterating the snapshot it started with.
			listeners = new CopyOnWriteArrayList<EventListener>();
			myListenersMap.put(type, listeners);
		}
		// Duplicates are not checked, so a listener added twice is called twice.
		listeners.add(listener);
	}

	public void removeEventListener(String type, EventListener listener) {
		
		List<EventListener> listeners = myListenersMap.get(type);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public boolean dispatchEvent(final Event event) {
		
		List<EventListener> listeners = myListenersMap.get(event.getType());
		
		event.setTarget(this);
		if (listeners != null) {
			for (EventListener et: listeners)
				et.onEvent(event);
		}
		
		return true;
	}
	
	public boolean dispatchEvent(final Event event, IThreadController controller) {
		
		List<EventListener> listeners = myListenersMap.get(event.getType());
		
		event.setTarget(this);
		if (listeners != null) {
			// The listeners are collected at dispatch time, so a listener removed before its task
			// runs is still called.
			for (final EventListener listener : listeners)
				controller.queueEvent(new Runnable() {
					@Override
					public void run() {
						listener.onEvent(event);
					}
				});
		}
		
		return true;
	}
	
	public boolean hasEventListener(String type) {
		
		List<EventListener> listeners = myListenersMap.get(type);
		// A list emptied by removals stays in the map, so its size is checked as well as null.
		return listeners != null && listeners.size() != 0;
	}
}
