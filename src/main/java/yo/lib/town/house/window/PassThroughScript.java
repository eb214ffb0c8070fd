/*
 * Slides a figure across a window box at constant speed, starting one figure width outside one
 * edge and finishing once it is one width past the other.
 */
package yo.lib.town.house.window;

import rs.lib.display.DisplayUtil;

/**
 * A figure walks across the window at speed (units per second; negative goes right to left).
 */
public class PassThroughScript extends WindowBoxScript {
	public float speed;

	public PassThroughScript(WindowBox box) {
		super(box);
	}

	private float myWidth;

	@Override
	protected void doStart() {
		super.doStart();
		myWidth = DisplayUtil.hackGetWidth(myMc);
		myMc.setX(speed > 0 ? left - myWidth : right + myWidth);
	}

	@Override
	protected void doTick(float dt) {
		// dt is divided by 1000, so speed is per second while dt is in milliseconds.
		float x = myMc.getX() + speed * dt / 1000;
		myMc.setX(x);
		if (speed > 0 ? x > right + myWidth : x < left - myWidth) finish();
	}
}
