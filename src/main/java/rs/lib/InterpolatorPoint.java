/*
 * One key point for the interpolators, which read y as a Number.
 */
package rs.lib;

public class InterpolatorPoint {
	public float x;
	public Object y;

	public InterpolatorPoint(float x, Object y) {
		this.x = x;
		this.y = y;
	}
}
