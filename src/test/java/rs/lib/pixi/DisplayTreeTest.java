/*
 * Exercises the pixi display tree on a live GL thread: child order and reparenting, stage
 * membership, composed transforms, alpha, visibility and color, touch routing, bounds, hit tests
 * and MovieClip frames. Each test runs as StageWork through onGlThread, which waits for the
 * renderer's stage, hands it over and rethrows any failure on the JUnit thread. Touches are built
 * with MotionEvent.obtain and fed to Stage.onTouchEvent.
 */
package rs.lib.pixi;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GLTestView;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {

	@Test
	public void addRemoveAndReorderKeepParentStageAndOrder() throws Exception {
		onGlThread(stage -> {
			DisplayObjectContainer box = new DisplayObjectContainer();
			Quad a = new Quad(), b = new Quad(), c = new Quad();
			a.name = "a";
			box.addChild(a);
			box.addChild(b);
			// Index 0 puts c before a and b.
			box.addChildAt(c, 0);
			assertEquals(List.of(c, a, b), box.children);
			assertSame(a, box.getChildByName("a"));
			// box is not on the stage yet, so neither is a.
			assertNull(a.stage);

			int[] added = {0};
			a.getOnAddedToStage().add(e -> added[0]++);
			// Joining the stage passes it down to a and fires a's added-to-stage signal once.
			stage.addChild(box);
			assertSame(stage, a.stage);
			assertEquals(1, added[0]);

			// adding again moves to the top; adding elsewhere leaves the old parent
			box.addChild(c);
			assertEquals(List.of(a, b, c), box.children);
			DisplayObjectContainer other = new DisplayObjectContainer();
			// other is off the stage, so moving a there clears its stage as well as taking it out
			// of box.
			other.addChild(a);
			assertEquals(List.of(b, c), box.children);
			assertSame(other, a.parent);
			assertNull(a.stage);

			box.removeChild(b);
			assertNull(b.parent);
			assertNull(b.stage);
			// Disposing box disposes its remaining child c and takes box off the stage.
			box.dispose();
			assertTrue(c.isDisposed());
			assertFalse(stage.children.contains(box));
		});
	}

	@Test
	public void transformsAlphaVisibilityAndColorComposeDownTheTree() throws Exception {
		onGlThread(stage -> {
			DisplayObjectContainer parent = new DisplayObjectContainer();
			Quad child = new Quad();
			parent.addChild(child);
			stage.addChild(parent);
			parent.setX(100);
			parent.setScaleX(2);
			child.setX(10);
			child.setPivotY(5);
			// The child's origin minus its pivot is (0, -5); adding x 10 gives (10, -5). The
			// parent's x scale of 2 makes (20, -5), and its x of 100 gives (120, -5).
			assertPoint(120, -5, DisplayUtil.localToGlobal(child, new Point(0, 0)));

			// a change above reaches a child whose world transform was already read
			parent.setY(50);
			parent.setRotation((float) (Math.PI / 2));
			Point p = DisplayUtil.localToGlobal(child, new Point(1, 0));
			// (1, 0) becomes (11, -5) in the parent, (22, -5) after the scale, (5, 22) after the
			// quarter turn, and (105, 72) after the parent's offset of (100, 50).
			assertPoint(105, 72, p);
			// globalToLocal undoes the whole chain.
			assertPoint(1, 0, DisplayUtil.globalToLocal(child, p));

			parent.setAlpha(0.4f);
			child.setAlpha(0.5f);
			// World alpha is the product down the tree: 0.4 times 0.5.
			assertEquals(0.2f, child.getWorldAlpha(), 1e-6);
			parent.setAlpha(1);
			assertEquals(0.5f, child.getWorldAlpha(), 1e-6);
			parent.setVisible(false);
			assertFalse(child.isWorldVisible());

			// a tint of the parent follows the child's own light
			child.setColorLight(0x808080);
			parent.setColor(0xff0000);
			float[] ct = child.getCompositeColorTransform();
			// In ColorTest, a tint concatenated with a 0x80 light came out scaled by 128/255. Here
			// index 4 stays at the full 1, while index 5 and index 0 are 0.
			assertEquals(1, ct[4], 1e-6);
			assertEquals(0, ct[5], 1e-6);
			assertEquals(0, ct[0], 1e-6);
		});
	}

	@Test
	public void touchGoesTopmostFirstUntilOpaqueAndFollowsTheDown() throws Exception {
		onGlThread(stage -> {
			// glass lies under everything. panel, added later, is on top and holds the button.
			Quad glass = quad(0, 0, 200, 200);
			DisplayObjectContainer panel = new DisplayObjectContainer();
			panel.setInteractive(true);
			Quad button = quad(10, 10, 50, 50);
			panel.addChild(button);
			stage.addChild(glass);
			stage.addChild(panel);
			List<String> log = new ArrayList<>();
			boolean[] buttonTransparent = {true};
			button.onMotion.add(e -> {
				RsMotionEvent me = (RsMotionEvent) e;
				log.add("button" + me.getAction() + button.isHit());
				me.consumed = true;
				// The button always consumes the event, and passes it on only while
				// buttonTransparent is true.
				me.transparent = buttonTransparent[0];
			});
			panel.onMotion.add(e -> {
				log.add("panel" + ((RsMotionEvent) e).consumed);
				((RsMotionEvent) e).transparent = true;
			});
			glass.onMotion.add(e -> log.add("glass"));
			stage.onMotion.add(e -> log.add("stage"));

			touch(stage, MotionEvent.ACTION_DOWN, 20, 20);
			// Action 0 is ACTION_DOWN. The button is hit and marks the event consumed and
			// transparent. The panel sees it consumed and stays transparent. glass sets nothing,
			// so it ends the chain before the stage.
			assertEquals(List.of("button0true", "paneltrue", "glass"), log);

			// moves and the up go to the receivers of the down, over them or not
			log.clear();
			touch(stage, MotionEvent.ACTION_MOVE, 150, 150);
			touch(stage, MotionEvent.ACTION_UP, 150, 150);
			// Actions 2 and 1 are move and up. The button reports no hit at (150, 150) yet still
			// receives them, as do panel and glass.
			assertEquals(List.of("button2false", "paneltrue", "glass", "button1false", "paneltrue", "glass"), log);

			// an opaque receiver stops it; a miss of everything reaches the stage only
			log.clear();
			buttonTransparent[0] = false;
			touch(stage, MotionEvent.ACTION_DOWN, 20, 20);
			touch(stage, MotionEvent.ACTION_UP, 20, 20);
			glass.setVisible(false);
			touch(stage, MotionEvent.ACTION_DOWN, 150, 150);
			// The opaque button stops both the down and the up before the panel. With glass
			// hidden, (150, 150) hits nothing but the stage.
			assertEquals(List.of("button0true", "button1true", "stage"), log);
		});
	}

	@Test
	public void boundsAndHitTestFollowContent() throws Exception {
		onGlThread(stage -> {
			BaseTexture base = stage.renderer.createTexture("t.png");
			Sprite sprite = new Sprite(new Texture(base, new Rectangle(0, 0, 40, 20)));
			DisplayObjectContainer box = new DisplayObjectContainer();
			box.addChild(sprite);
			// Scaled by 2 in x, q covers x -10 to 0 and y 30 to 35.
			Quad q = quad(-10, 30, 5, 5);
			q.setScaleX(2);
			box.addChild(q);
			box.setScaleX(3);
			stage.addChild(box);
			Point size = new Point();
			DisplayUtil.findSize(box, size);
			// The content runs from x -10 to 40 and from y 0 to 35, so it measures 50 by 35. box's
			// own scale of 3 is not applied.
			assertPoint(50, 35, size);

			// Points are in box's unscaled coordinates: (39, 19) is inside the 40 by 20 sprite,
			// (41, 19) is just outside it, and (-1, 31) is inside q.
			assertTrue(box.hitTest(39, 19));
			assertFalse(box.hitTest(41, 19));
			assertTrue(box.hitTest(-1, 31));
			// A hitArea replaces the content test, and (39, 19) is outside the 5 by 5 area.
			box.hitArea = new Rectangle(0, 0, 5, 5);
			assertFalse(box.hitTest(39, 19));
			sprite.setVisible(false);
			box.hitArea = null;
			// Back on the content test, the hidden sprite no longer counts, so (10, 10) misses.
			assertFalse(box.hitTest(10, 10));
		});
	}

	@Test
	public void movieClipAdvancesPerFrameUntilStopped() throws Exception {
		onGlThread(stage -> {
			BaseTexture base = stage.renderer.createTexture("t.png");
			Texture[] frames = {new Texture(base, new Rectangle(0, 0, 1, 1)), new Texture(base, new Rectangle(1, 0, 1, 1)), new Texture(base, new Rectangle(2, 0, 1, 1))};
			MovieClip mc = new MovieClip(frames);
			stage.addChild(mc);
			// Frames advance as the stage updates. Four updates leave frame 1 and its texture
			// current.
			for (int i = 0; i < 4; i++) stage.updateTransform();
			assertEquals(1, mc.getCurrentFrame());
			assertSame(frames[1], mc.getTexture());
			// gotoAndStop sets frame 2 and holds it through the next update.
			mc.gotoAndStop(2);
			stage.updateTransform();
			assertEquals(2, mc.getCurrentFrame());
			assertSame(frames[2], mc.getTexture());
		});
	}

	private static Quad quad(float x, float y, float w, float h) {
		Quad q = new Quad();
		q.setX(x);
		q.setY(y);
		q.setSize(w, h);
		// Interactive, so the quad takes part in touch routing.
		q.setInteractive(true);
		return q;
	}

	private static void assertPoint(float x, float y, Point p) {
		assertEquals(x, p.x, 1e-4);
		assertEquals(y, p.y, 1e-4);
	}

	private static void touch(Stage stage, int action, float x, float y) {
		// Both times and the meta state are 0. The pooled event is recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		stage.onTouchEvent(e, 0);
		e.recycle();
	}

	interface StageWork {
		void run(Stage stage) throws Exception;
	}

	/**
	 * Runs the work on the GL thread of a view with the project's renderer, once its stage exists.
	 */
	private static void onGlThread(StageWork work) throws Exception {
		GLTestView gl = new GLTestView();
		// This first wait queues nothing; it only lets the surface come up until the renderer has
		// a stage.
		gl.runUntil(() -> {}, () -> gl.renderer.stage != null);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		// A failure on the GL thread is stored and rethrown below. done is set either way, so the
		// wait ends.
		gl.runUntil(() -> {
			try {
				work.run(gl.renderer.stage);
			} catch (Throwable t) {
				failure.set(t);
			}
			done.set(true);
		}, done::get);
		if (failure.get() != null) throw new AssertionError(failure.get());
	}
}
