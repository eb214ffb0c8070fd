/*
 * Holds listeners in a copy-on-write list, so dispatch iterates over a snapshot taken when it
 * starts. Listeners may therefore add or remove listeners while it runs.
 */
package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners called in the order they were added. During a dispatch, a listener added
 * waits for the next dispatch and a listener removed is not called any more.
 */
public class Signal {
	private CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<EventListener>();

	/**
	 * A listener already present is not added twice.
	 */
	public void add(EventListener listener) {
		myListeners.addIfAbsent(listener);
	}

	public void remove(EventListener listener) {
		myListeners.remove(listener);
	}

	public void removeAll() {
		myListeners.clear();
	}

	public void dispatch(Event event) {
		for (EventListener listener : myListeners) {
			// The snapshot still holds a listener removed earlier in this dispatch, and the
			// contains() check skips it.
			if (myListeners.contains(listener)) listener.onEvent(event);
		}
	}
}
