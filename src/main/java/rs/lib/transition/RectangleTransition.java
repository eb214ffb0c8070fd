/*
 * Interpolates position and size together: each of the four values goes linearly from its start to
 * its finish by the same phase.
 */
package rs.lib.transition;

import rs.lib.display.RsBox;

/**
 * Moves and sizes a box between a start and a finish rectangle by phase 0..1.
 */
public class RectangleTransition {
	private RsBox myTarget;
	/**
	 * Both arrays hold x, y, width and height at indices 0 to 3, the order that set() writes and
	 * at() reads.
	 */
	private float[] myStart = new float[4];
	private float[] myFinish = new float[4];

	public RectangleTransition(RsBox target) {
		myTarget = target;
	}

	public void setStart(float x, float y, float width, float height) {
		set(myStart, x, y, width, height);
	}

	public void setFinish(float x, float y, float width, float height) {
		set(myFinish, x, y, width, height);
	}

	public void setPhase(float phase) {
		myTarget.setX(at(0, phase));
		myTarget.setY(at(1, phase));
		myTarget.setSize(at(2, phase), at(3, phase));
	}

	private float at(int i, float phase) {
		// Phase 0.5 between widths 100 and 200 gives 150; phases outside 0..1 are not clamped.
		return myStart[i] + (myFinish[i] - myStart[i]) * phase;
	}

	private static void set(float[] r, float x, float y, float width, float height) {
		r[0] = x;
		r[1] = y;
		r[2] = width;
		r[3] = height;
	}
}
