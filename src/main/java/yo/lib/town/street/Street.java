/*
 * A road along x that can pick random points on itself; the constructor taking one z makes a
 * street with no depth.
 */
package yo.lib.town.street;

/**
 * Road along x; z1 is its far edge and z2 its near edge, z1 >= z2.
 */
public class Street extends Road {

	public Street(float x1, float x2, float z) {
		this(x1, x2, z, z);
	}

	public Street(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public float randomiseX() {
		return x1 + (float)Math.random() * (x2 - x1);
	}

	public float randomiseZ() {
		// Uniform in [z2, z1); when z1 == z2 this is always z2.
		return z2 + (float)Math.random() * (z1 - z2);
	}
}
