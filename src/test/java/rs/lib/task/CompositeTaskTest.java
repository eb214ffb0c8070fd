/*
 * Checks how a CompositeTask ends from its children's results: all finished, one failing, or the
 * composite cancelled. setUp registers a MainThreadController on the main looper and starts two
 * ManualTasks inside a composite. The children are running only after the looper is idled.
 */
package rs.lib.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class CompositeTaskTest {
	private ManualTask myA;
	private ManualTask myB;
	private CompositeTask myComposite;

	@Before
	public void setUp() {
		// Constructing the controller makes it the current thread controller, as
		// MainThreadControllerTest shows. The instance itself is not kept.
		new MainThreadController(new Handler(Looper.getMainLooper()));
		myA = new ManualTask();
		myB = new ManualTask();
		myComposite = new CompositeTask();
		myComposite.add(myA);
		myComposite.add(myB);
		myComposite.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(myA.isRunning() && myB.isRunning());
	}

	@Test
	public void finishesWhenAllChildrenFinish() {
		myA.done();
		assertTrue(myComposite.isRunning());
		// A cancelled child still lets the composite succeed once no child is running.
		myB.cancel();
		assertTrue(myComposite.isSuccess());
	}

	@Test
	public void childErrorFinishesCompositeAndCancelsTheRest() {
		Exception error = new Exception("boom");
		// One child's error ends the composite with that same exception and cancels the other
		// child.
		myA.errorFinish(error);
		assertTrue(myComposite.isFinished());
		assertSame(error, myComposite.getError());
		assertTrue(myB.isCancelled());
	}

	@Test
	public void cancelReachesChildren() {
		myComposite.cancel();
		assertTrue(myComposite.isCancelled());
		assertTrue(myA.isCancelled() && myB.isCancelled());
		// Cancelling the composite cancels both children and does not count as a success.
		assertFalse(myComposite.isSuccess());
	}
}
