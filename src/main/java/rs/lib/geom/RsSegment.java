/*
 * A segment between two points, with its deltas, length and direction.
 */
package rs.lib.geom;

import rs.lib.pixi.Point;

/**
 * A line segment from start to end.
 */
public class RsSegment {
	public Point start;
	public Point end;

	public RsSegment(float x1, float y1, float x2, float y2) {
		start = new Point(x1, y1);
		end = new Point(x2, y2);
	}

	public float getDx() {
		return end.x - start.x;
	}

	public float getDy() {
		return end.y - start.y;
	}

	public float getLength() {
		// For (0,0) to (3,4) this gives 5.
		return (float) Math.sqrt(getDx() * getDx() + getDy() * getDy());
	}

	/**
	 * Direction in degrees, from the x axis toward the y axis.
	 */
	public float getAngle() {
		// From (0,0) to (0,1) this gives 90. Results run from -180 to 180.
		return (float) (Math.atan2(getDy(), getDx()) * 180 / Math.PI);
	}
}
