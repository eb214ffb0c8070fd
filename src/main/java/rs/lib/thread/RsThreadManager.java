/*
 * Maps each thread to the controller that runs work on it, so code can find the controller of the
 * thread it is called on. Every access holds the class lock, because threads register from their
 * own side while others look them up.
 */
package rs.lib.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the controller of each thread that has one; controllers register themselves.
 */
public class RsThreadManager {
	private static final Map<Thread, IThreadController> ourControllers = new HashMap<Thread, IThreadController>();

	public static synchronized void register(Thread thread, IThreadController controller) {
		ourControllers.put(thread, controller);
	}

	/**
	 * Removes the thread only while it still belongs to the given controller.
	 */
	public static synchronized void unregister(Thread thread, IThreadController controller) {
		// The comparison is by identity, so a stale controller cannot remove the one that replaced
		// it for the same thread.
		if (ourControllers.get(thread) == controller) ourControllers.remove(thread);
	}

	/**
	 * @return null for a thread without a controller
	 */
	public static synchronized IThreadController getThreadController(Thread thread) {
		return ourControllers.get(thread);
	}

	public static IThreadController getCurrentThreadController() {
		return getThreadController(Thread.currentThread());
	}
}
