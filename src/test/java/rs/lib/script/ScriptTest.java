/*
 * Runs a SequenceScript that holds a RunScript, a DelayScript and a ParallelScript of two more,
 * ticking the delay by hand. It checks the run order, completion, and that cancelling a child
 * cancels its sequence.
 */
package rs.lib.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ScriptTest {
	private final StringBuilder myLog = new StringBuilder();

	private RunScript log(final String s) {
		return new RunScript(new Runnable() {
			public void run() {
				myLog.append(s);
			}
		});
	}

	@Test
	public void sequenceRunsChildrenInOrderAndWaitsForDelay() {
		SequenceScript seq = new SequenceScript();
		DelayScript delay = new DelayScript(1000);
		ParallelScript par = new ParallelScript();
		par.add(log("b"));
		par.add(log("c"));
		seq.add(log("a"));
		seq.add(delay);
		seq.add(par);
		seq.onFinishSignal.add(new EventListener() {
			public void onEvent(Event event) {
				myLog.append("!");
			}
		});
		// start runs "a" at once, then stops at the delay, which is ticked by hand.
		seq.start();
		assertEquals("a", myLog.toString());
		delay.tick(600);
		assertEquals("a", myLog.toString());
		// 600 plus 400 reaches the 1000 delay. The parallel step then runs b and c, and the finish
		// signal adds "!".
		delay.tick(400);
		assertEquals("abc!", myLog.toString());
		assertTrue(seq.isComplete());

		SequenceScript cancelled = new SequenceScript();
		DelayScript d2 = new DelayScript(100);
		cancelled.add(d2);
		cancelled.add(log("x"));
		cancelled.start();
		// Cancelling the running child cancels the whole sequence, so "x" never runs.
		d2.cancel();
		assertTrue(cancelled.isCancelled());
		assertFalse(cancelled.isRunning());
		assertEquals("abc!", myLog.toString());
	}
}
