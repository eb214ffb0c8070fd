/*
 * Holds polygon vertices as a flat array kept by reference, and answers bounding box queries and
 * point-in-polygon tests over it.
 */
package rs.lib.geom;

import rs.lib.pixi.Rectangle;

/**
 * A closed polygon given as x0, y0, x1, y1, ... vertex coordinates.
 */
public class Polygon {
	private double[] myPoints;
	private Rectangle myBounds;

	public Polygon(double[] points) {
		myPoints = points;
	}

	public Rectangle getBounds() {
		// Bounds are computed on the first call and cached, so later changes to the points array
		// are not reflected.
		if (myBounds == null) {
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (int i = 0; i + 1 < myPoints.length; i += 2) {
				minX = Math.min(minX, myPoints[i]);
				maxX = Math.max(maxX, myPoints[i]);
				minY = Math.min(minY, myPoints[i + 1]);
				maxY = Math.max(maxY, myPoints[i + 1]);
			}
			Rectangle r = new Rectangle();
			r.x = (float) minX;
			r.y = (float) minY;
			r.width = (float) (maxX - minX);
			r.height = (float) (maxY - minY);
			myBounds = r;
		}
		return myBounds;
	}

	/**
	 * Even-odd ray casting test.
	 */
	public boolean isPointInside(float x, float y) {
		boolean inside = false;
		int n = myPoints.length / 2;
		// j trails i, so each pass checks the edge from vertex j to vertex i. The first pass
		// checks the closing edge from the last vertex to the first.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = myPoints[2 * i], yi = myPoints[2 * i + 1];
			double xj = myPoints[2 * j], yj = myPoints[2 * j + 1];
			// The first test keeps only edges crossing the horizontal line at y, which also
			// guarantees yj != yi, so the division is never by zero. The second test tells whether
			// the crossing lies to the right of x.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
		}
		return inside;
	}
}
