/*
 * Builds up 2D affine transforms in place in a 9-element float array.
 */
package rs.lib.pixi;

/**
 * Operations on a row-major 3x3 affine matrix (see Util.createMat3x3). Each operation is applied
 * after the ones already in the matrix.
 */
public class MatrixUtil {

	public static void identity(float[] m) {
		m[0] = 1; m[1] = 0; m[2] = 0;
		m[3] = 0; m[4] = 1; m[5] = 0;
		m[6] = 0; m[7] = 0; m[8] = 1;
	}

	public static void translate(float[] m, float tx, float ty) {
		m[2] += tx;
		m[5] += ty;
	}

	public static void scale(float[] m, float sx, float sy) {
		// After translate(m, 10, 0), scale(m, 2, 1) makes m[2] equal 20, so x maps to 2x + 20: the
		// earlier translation is scaled too.
		m[0] *= sx; m[1] *= sx; m[2] *= sx;
		m[3] *= sy; m[4] *= sy; m[5] *= sy;
	}
}
