/*
 * Holds one three-colour key gradient per elevation in ELEVATIONS, each row of COLORS lined up
 * with RATIOS. getCopy finds the two key rows around the elevation, blends each colour by the
 * elevation's position between them, and returns fresh control points.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.color.ColorUtil;
import rs.lib.graph.GradientControlPoint;

/**
 * Sky gradient (top ratio 0 to horizon 0xff) by sun elevation, interpolated between key gradients
 * of the same points.
 */
public class SunLevelToSkyGradientInterpolator {
	private static final float[] ELEVATIONS = {-18, -8, -3, 0, 4, 12};
	private static final float[] RATIOS = {0, 0x80, 0xff};
	private static final int[][] COLORS = {
		{0x020611, 0x050d1e, 0x0b1628},
		{0x061024, 0x0e2240, 0x1b3358},
		{0x15305e, 0x4a5a86, 0xc57d62},
		{0x2c5d9a, 0x7d95bd, 0xf5b279},
		{0x2f78c4, 0x7fb2e6, 0xd8e6ef},
		{0x1f6bc4, 0x68a8e8, 0xc6e0f5},
	};

	/**
	 * A new list, the caller may change it.
	 */
	public ArrayList<GradientControlPoint> getCopy(float elevation) {
		int n = ELEVATIONS.length;
		int i = 1;
		while (i < n - 1 && ELEVATIONS[i] < elevation) i++;
		float k = (elevation - ELEVATIONS[i - 1]) / (ELEVATIONS[i] - ELEVATIONS[i - 1]);
		// Worked example: elevation 2 stops at i = 4 (key 4), so k = (2 - 0) / (4 - 0) = 0.5.
		// Below -18, k clamps to 0 and gives the first row; above 12, it clamps to 1 and gives the
		// last row.
		k = Math.max(0, Math.min(1, k));
		ArrayList<GradientControlPoint> result = new ArrayList<GradientControlPoint>();
		for (int j = 0; j < RATIOS.length; j++) {
			// Each ratio gets a colour tinted from row i - 1 toward row i by k.
			result.add(new GradientControlPoint(ColorUtil.tintColor(COLORS[i - 1][j], COLORS[i][j], k), RATIOS[j], 1));
		}
		return result;
	}
}
