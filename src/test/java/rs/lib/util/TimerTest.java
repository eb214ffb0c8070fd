/*
 * Runs two timers on Robolectric's main looper and checks, through a shared log, the order in
 * which they tick, when they stop, and that a delay set after start is the one used. Each timer's
 * listener appends its name and current count, so "b2" means b's second tick.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	/**
	 * Every listener appends to this log; its full text is what the assertions compare.
	 */
	private final StringBuilder myLog = new StringBuilder();

	/**
	 * Builds a timer that logs each tick as name plus count; the listener of timer "a" stops it on
	 * its third tick.
	 */
	private Timer timer(final String name, long delay, int repeatCount) {
		final Timer timer = new Timer(delay, repeatCount);
		timer.onTick.add(new EventListener() {
			public void onEvent(Event event) {
				myLog.append(name).append(timer.getCurrentCount());
				if (name.equals("a") && timer.getCurrentCount() == 3) timer.stop();
			}
		});
		return timer;
	}

	@Test
	public void ticksInDelayOrderUntilRepeatCountOrStop() {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		// A repeat count of 0 sets no limit here: a keeps ticking until its listener stops it at
		// 3.
		Timer a = timer("a", 300, 0);
		Timer b = timer("b", 200, 2);
		a.start();
		b.start();
		// At 200 ms b1, 300 a1, 400 b2 (b ends after two ticks), 600 a2, 900 a3 (a stopped), so
		// two seconds give "b1a1b2a2a3".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("b1a1b2a2a3", myLog.toString());
		assertFalse(a.isRunning() || b.isRunning());

		// reset starts the count again, so b's next tick logs "b1".
		b.reset();
		b.setDelay(50);
		b.start();
		// The delay is changed while b runs, so its first tick comes at 100 ms, not 50.
		b.setDelay(100);
		// 99 ms: still nothing new in the log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		assertEquals("b1a1b2a2a3", myLog.toString());
		// One more millisecond reaches 100 and b ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("b1a1b2a2a3b1", myLog.toString());
	}
}
