/*
 * Checks TimerQueue firing order and cancellation. Each event logs its name, with an x when it is
 * run as cancelled.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class TimerQueueTest {
	private final StringBuilder myLog = new StringBuilder();

	private TimerQueueEvent event(final String name, long delay) {
		return new TimerQueueEvent(delay) {
			public void run(boolean cancelled) {
				myLog.append(name).append(cancelled ? "x " : " ");
			}
		};
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void firesByDueTimeOnlyWhilePlayingAndCancelsOnRemoveAndReset() {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		TimerQueue queue = new TimerQueue();
		queue.insertEvent(event("a", 300));
		queue.insertEvent(event("b", 100));
		TimerQueueEvent c = queue.insertEvent(event("c", 200));
		queue.insertEvent(event("d", 100));
		// Nothing fires while the queue is not playing.
		idle(1000);
		assertEquals("", myLog.toString());

		queue.setPlay(true);
		// Removing c runs it at once as cancelled. Then b and d, both due at 100, fire in
		// insertion order, followed by a.
		queue.removeEvent(c);
		idle(1000);
		assertEquals("cx b d a ", myLog.toString());

		queue.insertEvent(event("e", 100));
		queue.insertEvent(event("f", 50000));
		// Paused right away, e waits through the idle and fires only after play resumes.
		queue.setPlay(false);
		idle(1000);
		queue.setPlay(true);
		idle(1000);
		// reset runs the pending f as cancelled instead of letting it fire later.
		queue.reset();
		idle(100000);
		assertEquals("cx b d a e fx ", myLog.toString());
	}
}
