/*
 * Robolectric tests that drive RsButton with synthetic MotionEvents on the GL test view's stage,
 * and lay out a VerticalLayout inside an RsFlowContainer. Each test body goes through onGlThread.
 * onGlThread first waits until the stage exists, then runs the work once on the GL thread, and
 * rethrows any failure on the test thread as an AssertionError.
 */
package rs.lib.controls;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * Records the last pressed flag the button set, so press state can be read without rendering.
	 */
	static class PressSkin extends DisplayObjectContainer implements IPressable {
		boolean pressed;

		@Override
		public void setPressed(boolean value) {
			pressed = value;
		}
	}

	@Test
	public void buttonPressStatesFollowTouches() throws Exception {
		onGlThread(gl -> {
			Stage stage = gl.renderer.stage;
			RsButton button = new RsButton();
			PressSkin skin = new PressSkin();
			button.setDefaultSkin(skin);
			// The button spans x 10 to 110 and y 10 to 50. (50, 30) and (60, 30) fall inside it;
			// (200, 30) and (300, 200) fall outside.
			button.setBounds(10, 10, 100, 40);
			stage.addChild(button);
			button.validate();
			// A one-element array lets the anonymous listener change a counter it captures as
			// effectively final.
			int[] actions = {0};
			button.onAction.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					actions[0]++;
				}
			});

			int[] behind = {0};
			stage.onMotion.add(e -> behind[0]++);

			touch(stage, MotionEvent.ACTION_DOWN, 50, 30);
			assertTrue(skin.pressed);
			touch(stage, MotionEvent.ACTION_UP, 60, 30);
			assertFalse(skin.pressed);
			assertEquals(1, actions[0]);
			// the press passes on to the stage behind the button, the click's release does not
			assertEquals(1, behind[0]);

			// sliding off unpresses the skin; releasing outside cancels the click
			touch(stage, MotionEvent.ACTION_DOWN, 50, 30);
			touch(stage, MotionEvent.ACTION_MOVE, 300, 200);
			assertFalse(skin.pressed);
			touch(stage, MotionEvent.ACTION_UP, 300, 200);
			assertEquals(1, actions[0]);

			// a touch beside the button never presses it
			touch(stage, MotionEvent.ACTION_DOWN, 200, 30);
			// The release lands inside the button, yet actions stays at 1 because the press began
			// outside it.
			touch(stage, MotionEvent.ACTION_UP, 50, 30);
			assertFalse(skin.pressed);
			assertEquals(1, actions[0]);
		});
	}

	@Test
	public void verticalLayoutStacksWithGapAndAlignment() throws Exception {
		onGlThread(gl -> {
			VerticalLayout layout = new VerticalLayout();
			layout.setGap(5);
			layout.setPadding(2);
			layout.setHorizontalAlign(VerticalLayout.HORIZONTAL_ALIGN_CENTER);
			RsFlowContainer box = new RsFlowContainer(layout);
			// hidden is the widest item at 50; if it counted, the width would be 54 instead of 44.
			RsControl a = sized(40, 10), hidden = sized(50, 50), b = sized(20, 20);
			hidden.setVisible(false);
			box.addChild(a);
			box.addChild(hidden);
			box.addChild(b);
			gl.renderer.stage.addChild(box);
			box.validate();
			// 2 + 10 + 5 + 20 + 2 high, widest item plus padding wide; the hidden item takes no room
			assertEquals(44, box.getWidth(), 0);
			// Width is the widest visible item, 40, plus padding on both sides: 40 + 2 * 2 = 44.
			assertEquals(39, box.getHeight(), 0);
			assertEquals(2, a.getX(), 0);
			assertEquals(2, a.getY(), 0);
			// Centred in the 40-wide column: 2 + (40 - 20) / 2 = 12. b sits below a at 2 + 10 + 5
			// = 17.
			assertEquals(12, b.getX(), 0);
			assertEquals(17, b.getY(), 0);

			// a taller view port centres the stack; right alignment moves the narrow item
			layout.setVerticalAlign(VerticalLayout.VERTICAL_ALIGN_MIDDLE);
			layout.setHorizontalAlign(VerticalLayout.HORIZONTAL_ALIGN_RIGHT);
			// The stack needs 39, so 59 leaves 20 spare. Middle alignment puts 10 above it: a at 2
			// + 10 = 12, b at 17 + 10 = 27. Right alignment puts b at 2 + 40 - 20 = 22.
			box.setHeight(59);
			box.validate();
			assertEquals(12, a.getY(), 0);
			assertEquals(27, b.getY(), 0);
			assertEquals(22, b.getX(), 0);
			assertEquals(59, box.getHeight(), 0);
		});
	}

	private static RsControl sized(float w, float h) {
		RsControl c = new RsControl();
		c.setSize(w, h);
		return c;
	}

	private static void touch(Stage stage, int action, float x, float y) {
		// The arguments are downTime, eventTime, action, x, y and metaState. The event is recycled
		// once the stage's call returns.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		stage.onTouchEvent(e, 0);
		e.recycle();
	}

	interface GlWork {
		void run(GLTestView gl) throws Exception;
	}

	private static void onGlThread(GlWork work) throws Exception {
		GLTestView gl = new GLTestView();
		// queued work may run before the surface exists; the stage comes with the surface
		gl.runUntil(() -> {}, () -> gl.renderer.stage != null);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		gl.runUntil(() -> {
			try {
				work.run(gl);
			} catch (Throwable t) {
				failure.set(t);
			}
			// done is set even when the work threw, so runUntil stops. The saved throwable is
			// rethrown afterwards.
			done.set(true);
		}, done::get);
		if (failure.get() != null) throw new AssertionError(failure.get());
	}
}
