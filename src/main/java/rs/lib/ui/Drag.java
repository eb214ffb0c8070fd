/*
 * Plain record of one pointer sample; dx and dt stay 0 until the step from the previous sample is
 * filled in.
 */
package rs.lib.ui;

import rs.lib.pixi.Point;

/**
 * One drag sample: when, where, and the step from the previous sample.
 */
public class Drag {
	public long ms;
	public Point point;
	public float dx = 0;
	public long dt = 0;

	public Drag(long ms, Point point) {
		this.ms = ms;
		this.point = point;
	}
}
