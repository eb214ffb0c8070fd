/*
 * Each call creates a fresh identity matrix, 3x3 in the row-major layout of the 2D transforms, 4x4
 * in column-major layout.
 */
package rs.lib.pixi;

public class Util {

	/**
	 * Identity 3x3, row-major: [a, b, tx, c, d, ty, 0, 0, 1].
	 */
	public static float[] createMat3x3() {
		return new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
	}

	/**
	 * Identity 4x4, column-major as GL reads it.
	 */
	public static float[] createMat4x4() {
		float[] m = new float[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}
}
