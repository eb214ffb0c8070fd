/*
 * A plain mutable x/z pair; xz() builds one in a single call.
 */
package yo.lib.stage.landscape;

/**
 * A point on the landscape ground: x across and z in depth, in vector units.
 */
public class LandscapePoint {
	public float x;
	public float z;

	public static LandscapePoint xz(float x, float z) {
		LandscapePoint p = new LandscapePoint();
		p.x = x;
		p.z = z;
		return p;
	}
}
