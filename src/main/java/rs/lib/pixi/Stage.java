/*
 * The stage registers itself for the constructing thread, and dispose removes that entry only if
 * this stage still owns it. Size changes fire onResize, key events go through onKey, and touches
 * are routed to interactive containers as onTouchEvent describes. The UI manager, font atlas, font
 * manager and box manager are created on first request. The UI manager, the box manager and an
 * atlas holding a texture are disposed with the stage.
 */
package rs.lib.pixi;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.color.CtvUtil;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBoxManager;
import rs.lib.event.Signal;
import rs.lib.font.FontAtlas;

/**
 * Root of the display tree of one GL thread, sized as the surface.
 */
public class Stage extends DisplayObjectContainer {
	/**
	 * Keyed by thread and guarded by synchronizing on the map itself, because getThreadInstance
	 * may run on any thread.
	 */
	private static final HashMap<Thread, Stage> ourInstances = new HashMap<Thread, Stage>();

	public final PixiRenderer renderer;
	public final Signal onKey = new Signal();
	public final Signal onResize = new Signal();
	/**
	 * Scratch color transform vectors for the stage's thread; each user overwrites them.
	 */
	public final float[] v = CtvUtil.createVector();
	public final float[] v1 = CtvUtil.createVector();
	public final float[] v2 = CtvUtil.createVector();
	int myBackgroundColor = 0;
	private int myWidth;
	private int myHeight;
	private UiManager myUiManager;
	private FontAtlas myFontAtlas;
	private FontManager myFontManager;
	private RsBoxManager myBoxManager;
	private final ArrayList<DisplayObjectContainer> myTouchTargets = new ArrayList<DisplayObjectContainer>();
	private final Point myTempPoint = new Point();

	public Stage(PixiRenderer renderer) {
		this.renderer = renderer;
		// The stage is its own stage reference.
		stage = this;
		name = "stage";
		synchronized (ourInstances) {
			ourInstances.put(Thread.currentThread(), this);
		}
	}

	/**
	 * @return the stage built on the calling thread, or null
	 */
	public static Stage getThreadInstance() {
		synchronized (ourInstances) {
			return ourInstances.get(Thread.currentThread());
		}
	}

	@Override
	protected void doDispose() {
		myTouchTargets.clear();
		if (myUiManager != null) myUiManager.dispose();
		if (myBoxManager != null) myBoxManager.dispose();
		// The atlas is disposed only when it holds a texture.
		if (myFontAtlas != null && myFontAtlas.getTexture() != null) myFontAtlas.dispose();
		synchronized (ourInstances) {
			if (ourInstances.get(Thread.currentThread()) == this) ourInstances.remove(Thread.currentThread());
		}
	}

	public void setSize(int width, int height) {
		// Calling again with the same size does not dispatch onResize.
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			onResize.dispatch(null);
		}
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public boolean isPortraitOrientation() {
		// A square surface counts as landscape.
		return myHeight > myWidth;
	}

	/**
	 * rgb the frame is cleared with.
	 */
	public void setBackgroundColor(int value) {
		myBackgroundColor = value;
	}

	public UiManager getUiManager() {
		if (myUiManager == null) myUiManager = new UiManager(this);
		return myUiManager;
	}

	public FontAtlas getFontAtlas() {
		if (myFontAtlas == null) myFontAtlas = new FontAtlas();
		return myFontAtlas;
	}

	public FontManager getFontManager() {
		if (myFontManager == null) myFontManager = new FontManager();
		return myFontManager;
	}

	public RsBoxManager getBoxManager() {
		if (myBoxManager == null) myBoxManager = new RsBoxManager();
		return myBoxManager;
	}

	/**
	 * Dispatches onKey; returns true when a listener consumed the event.
	 */
	public boolean onKeyEvent(KeyEvent event, long time) {
		// A new event is made for each key, so consumed always starts false.
		RsKeyEvent e = new RsKeyEvent(event, time);
		onKey.dispatch(e);
		return e.consumed;
	}

	/**
	 * A down goes to the visible interactive containers under the point, topmost first (a child
	 * before its parent), and last to the stage; it stops after a receiver that left it not
	 * transparent. The receivers of the down get the following moves and the up (in the same order
	 * and with the same stop), whether the point is over them or not: isHit() tells.
	 */
	public void onTouchEvent(MotionEvent event, long time) {
		RsMotionEvent e = new RsMotionEvent(event, time);
		int action = e.getAction();
		ArrayList<DisplayObjectContainer> targets = myTouchTargets;
		// Targets are gathered only on a down; the following moves and the up reuse the list from
		// that down.
		if (action == MotionEvent.ACTION_DOWN) {
			targets.clear();
			collectTargets(this, e.getX(), e.getY(), targets);
		}
		int n = targets.size();
		for (int i = 0; i < n; i++) {
			DisplayObjectContainer target = targets.get(i);
			// A disposed target is skipped and the loop goes on to the next one.
			if (target.isDisposed()) continue;
			// The stage always counts as hit, and a down is a hit by construction because only hit
			// containers were collected. A move or an up runs a fresh hit test.
			target.myIsHit = target == this || action == MotionEvent.ACTION_DOWN || hits(target, e.getX(), e.getY());
			// Reset for each receiver, so only the current receiver decides whether the event
			// passes on.
			e.transparent = false;
			target.onMotion.dispatch(e);
			if (!e.transparent) {
				// On a down, the receivers after the stopping one are dropped, so later moves and
				// the up reach only those that saw the down.
				if (action == MotionEvent.ACTION_DOWN) targets.subList(i + 1, n).clear();
				break;
			}
		}
		// An up or a cancel ends the touch. A move with no earlier down finds an empty list and
		// reaches no one.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) targets.clear();
	}

	/**
	 * Post-order, children from last to first: the topmost child's subtree comes before its lower
	 * siblings, and every container comes after its descendants. With children A then B, the order
	 * is B's subtree, B, A's subtree, A, then the stage, keeping only the hits. An invisible child
	 * is skipped with its subtree. A container that is not interactive is left out, but its
	 * children are still collected.
	 */
	private void collectTargets(DisplayObjectContainer c, float x, float y, ArrayList<DisplayObjectContainer> out) {
		for (int i = c.children.size() - 1; i >= 0; i--) {
			DisplayObject child = c.children.get(i);
			if (child.isVisible() && child instanceof DisplayObjectContainer) collectTargets((DisplayObjectContainer) child, x, y, out);
		}
		// The stage itself is always added, and last.
		if (c == this || c.isInteractive() && hits(c, x, y)) out.add(c);
	}

	/**
	 * Tests in local coordinates: the point is converted into c's space using one shared scratch
	 * point. The result is a miss when c is not world visible or when the conversion returns null.
	 */
	private boolean hits(DisplayObjectContainer c, float x, float y) {
		myTempPoint.x = x;
		myTempPoint.y = y;
		return c.isWorldVisible() && DisplayUtil.globalToLocal(c, myTempPoint, myTempPoint) != null && c.hitTest(myTempPoint.x, myTempPoint.y);
	}
}
