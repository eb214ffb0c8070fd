/*
 * Checks point-in-polygon on a non-convex L shape, the polygon's bounds, and segment length and
 * angle.
 */
package rs.lib.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.pixi.Rectangle;

public class GeomTest {

	@Test
	public void polygonContainsAndBoundsAndSegmentAngle() {
		// an L shape: the notch at top right is outside
		Polygon p = new Polygon(new double[] {0, 0, 10, 0, 10, 5, 5, 5, 5, 10, 0, 10});
		assertTrue(p.isPointInside(2, 8));
		assertTrue(p.isPointInside(8, 2));
		assertFalse(p.isPointInside(8, 8));
		// (8, 8) lies in the cut-out square from 5 to 10, and (-1, 5) lies left of the shape.
		assertFalse(p.isPointInside(-1, 5));
		Rectangle b = p.getBounds();
		assertEquals(10, b.width, 0);
		assertEquals(10, b.height, 0);

		RsSegment s = new RsSegment(1, 1, 4, 5);
		// A run of 3 by 4 gives length 5. Angles come in degrees from the positive x axis.
		assertEquals(5, s.getLength(), 1e-6);
		assertEquals(90, new RsSegment(0, 0, 0, 3).getAngle(), 1e-6);
		assertEquals(180, new RsSegment(0, 0, -3, 0).getAngle(), 1e-6);
	}
}
