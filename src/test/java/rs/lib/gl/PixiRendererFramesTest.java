/*
 * Starts the renderer's GL thread and checks that frames are drawn. It also checks that a
 * TimerScript started there ticks on that same thread.
 */
package rs.lib.gl;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.script.TimerScript;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PixiRendererFramesTest {

	@Test
	public void glThreadRunsFramesAndStageTimers() throws Exception {
		final GLTestView gl = new GLTestView();
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger ticks = new AtomicInteger();
		final Thread[] tickThread = new Thread[1];
		// Counts each drawn frame.
		gl.renderer.onDrawFrameCallback = new Runnable() {
			public void run() {
				frames.incrementAndGet();
			}
		};
		gl.runUntil(new Runnable() {
			public void run() {
				// The script is created and started inside the queued work, so it begins on the GL
				// thread. The array lets the anonymous class hand its thread out.
				TimerScript script = new TimerScript(20) {
					@Override
					protected void doTick(Event event) {
						tickThread[0] = Thread.currentThread();
						ticks.incrementAndGet();
					}
				};
				script.start();
			}
		}, () -> frames.get() >= 3 && ticks.get() >= 3);
		assertNotNull(gl.renderer.stage);
		// Ticks ran on the thread that the renderer's controller reports.
		assertSame(gl.renderer.getThreadController().getThread(), tickThread[0]);
	}
}
