/*
 * Checks that a Signal's listener list can change while the signal is dispatching.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalTest {
	private final StringBuilder myLog = new StringBuilder();
	private final Signal mySignal = new Signal();

	private EventListener log(final String name) {
		return new EventListener() {
			public void onEvent(Event event) {
				myLog.append(name);
			}
		};
	}

	@Test
	public void addAndRemoveDuringDispatch() {
		final EventListener b = log("b");
		final EventListener c = log("c");
		EventListener a = new EventListener() {
			public void onEvent(Event event) {
				myLog.append("a");
				mySignal.remove(b);
				mySignal.add(c);
			}
		};
		mySignal.add(a);
		mySignal.add(b);
		mySignal.add(a);
		// a runs once, removes b before b's turn and adds c, which waits for the next dispatch. So
		// the log holds only "a", although a was added twice.
		mySignal.dispatch(new Event("x"));
		assertEquals("a", myLog.toString());

		mySignal.remove(a);
		// A single remove silences a, so only c runs now.
		mySignal.dispatch(new Event("x"));
		assertEquals("ac", myLog.toString());
	}
}
