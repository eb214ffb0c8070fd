/*
 * Checks that work queued on a MainThreadController from another thread waits for the main looper,
 * then runs there in order.
 */
package rs.lib.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadControllerTest {

	@Test
	public void runsQueuedWorkOnMainLooperInOrder() throws Exception {
		// The test thread is the main looper's thread, and building the controller makes it the
		// current one there.
		final IThreadController controller = new MainThreadController(new Handler(Looper.getMainLooper()));
		final List<String> log = new ArrayList<String>();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				for (final String s : new String[] {"1", "2"}) {
					controller.queueEvent(new Runnable() {
						public void run() {
							log.add(s + (Thread.currentThread() == Looper.getMainLooper().getThread()));
						}
					});
				}
			}
		});
		worker.start();
		// After the join both runnables are queued, yet nothing has run, because the main looper
		// has not been idled.
		worker.join();
		assertEquals(0, log.size());
		assertEquals(controller, RsThreadManager.getCurrentThreadController());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs them in queue order, each on the main looper thread.
		assertEquals("[1true, 2true]", log.toString());
	}
}
