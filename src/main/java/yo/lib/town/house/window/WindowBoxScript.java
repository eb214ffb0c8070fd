/*
 * Base for scripts that animate one figure in a window box: the figure comes from setMc, is added
 * to the box on start and is removed from its parent on finish.
 */
package yo.lib.town.house.window;

import rs.lib.pixi.DisplayObject;
import rs.lib.script.Script;

/**
 * Moves one figure inside a window box between left and right.
 */
public abstract class WindowBoxScript extends Script {
	public float left;
	public float right;
	protected WindowBox myBox;
	protected DisplayObject myMc;

	public WindowBoxScript(WindowBox box) {
		myBox = box;
	}

	/**
	 * The figure of the next run; the previous one leaves the box.
	 */
	public void setMc(DisplayObject mc) {
		// Removing first keeps a replaced figure from staying in the box.
		removeMc();
		myMc = mc;
	}

	protected void removeMc() {
		// A figure with no parent is left as it is.
		if (myMc != null && myMc.parent != null) myMc.parent.removeChild(myMc);
	}

	@Override
	protected void doStart() {
		// setMc must have supplied a figure before start.
		myBox.addChild(myMc);
	}

	@Override
	protected void doFinish() {
		removeMc();
	}
}
