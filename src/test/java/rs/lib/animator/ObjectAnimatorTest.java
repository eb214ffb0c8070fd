/*
 * Runs ObjectAnimator on Robolectric's main looper, advancing its clock by hand. The test checks
 * values mid-run and at the end, listener order for a normal and a cancelled run, and an object
 * animation through ColorEvaluator.
 */
package rs.lib.animator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class ObjectAnimatorTest {
	public static class Target {
		/**
		 * Starting values that the animator reads as its from values: y 10 and color 0.
		 */
		private float myY = 10;
		private int myColor = 0x000000;

		public float getY() {
			return myY;
		}

		public void setY(float value) {
			myY = value;
		}

		public int getColor() {
			return myColor;
		}

		public void setColor(int value) {
			myColor = value;
		}
	}

	private final StringBuilder myLog = new StringBuilder();

	private void idle(long ms) {
		// Moves the paused main looper's clock, running the frames due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void animatesFromCurrentValueToTargetAndNotifies() {
		// Set up over the main looper before any animator starts.
		new MainThreadController(new Handler(Looper.getMainLooper()));
		Target target = new Target();
		ObjectAnimator a = ObjectAnimator.ofFloat(target, "y");
		a.setDuration(200);
		a.setInterpolator(new TimeInterpolator() {
			public float getInterpolation(float t) {
				return t;
			}
		});
		a.addListener(new AnimatorListenerAdapter() {
			public void onAnimationStart(Animator animation) {
				myLog.append("start ");
			}

			public void onAnimationEnd(Animator animation) {
				myLog.append("end ");
			}

			public void onAnimationCancel(Animator animation) {
				myLog.append("cancel ");
			}
		});
		// Only the end value is given, so the run starts from the current y of 10.
		a.setFloatValues(110);
		a.start();
		assertTrue(a.isRunning());
		idle(100);
		// Linear over 200 ms, halfway is 10 + (110 - 10) * 0.5 = 60; the tolerance of 10 covers
		// frame timing.
		assertEquals(60, target.getY(), 10);
		// 250 ms in total passes the 200 ms duration, so the run has ended at exactly 110.
		idle(150);
		assertEquals(110, target.getY(), 0);
		assertFalse(a.isRunning());
		assertEquals("start end ", myLog.toString());

		a.setFloatValues(10);
		a.start();
		idle(100);
		// Cancel stops the run between 110 and 10, and the log shows it fires cancel and then end.
		a.cancel();
		float y = target.getY();
		idle(300);
		assertEquals(y, target.getY(), 0);
		assertTrue(y < 110 && y > 10);
		assertEquals("start end start cancel end ", myLog.toString());

		// The color runs from the current 0 to 0xffffff; 200 ms of idling covers the 100 ms
		// duration.
		ObjectAnimator c = ObjectAnimator.ofObject(target, "color", new ColorEvaluator(), 0xffffff);
		c.setDuration(100);
		c.start();
		idle(200);
		assertEquals(0xffffff, target.getColor());
	}
}
