/*
 * isCovered finds the first pair of neighbouring points whose x span holds the point, and compares
 * the point with the outline's y there.
 */
package yo.lib.stage.landscape;

import rs.lib.pixi.Point;

/**
 * Upper outline of the land in vector units, points by increasing x (equal x for steps).
 */
public class SkyLine {
	private Point[] myPoints;

	public SkyLine(Point[] points) {
		myPoints = points;
	}

	/**
	 * Whether the point is below the outline; points beside it are not covered.
	 */
	public boolean isCovered(Point p) {
		for (int i = 1; i < myPoints.length; i++) {
			Point a = myPoints[i - 1];
			Point b = myPoints[i];
			if (p.x < a.x || p.x > b.x) continue;
			// Covered means at or past the line in y; a vertical step uses the smaller y of its
			// ends. For example, from (0,100) to (10,50), x 4 gives y 80, so (4,90) is covered.
			float y = b.x == a.x ? Math.min(a.y, b.y) : a.y + (b.y - a.y) * (p.x - a.x) / (b.x - a.x);
			return p.y >= y;
		}
		return false;
	}
}
