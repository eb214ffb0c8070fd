/*
 * Copies the x and color values into arrays at construction, and the y values must be Numbers. An
 * empty point list makes get throw.
 */
package rs.lib.color;

import rs.lib.InterpolatorPoint;

/**
 * Interpolates rgb colors between points sorted by x; outside the points it keeps the end colors.
 */
public class ColorInterpolator {
	private float[] myX;
	private int[] myColors;

	public ColorInterpolator(InterpolatorPoint[] input) {
		myX = new float[input.length];
		myColors = new int[input.length];
		for (int i = 0; i < input.length; i++) {
			myX[i] = input[i].x;
			myColors[i] = ((Number) input[i].y).intValue();
		}
	}

	public int get(float x) {
		int n = myX.length;
		if (x <= myX[0]) return myColors[0];
		for (int i = 1; i < n; i++) {
			// The span found has myX[i-1] < x <= myX[i], so with sorted points the divisor is
			// positive even where x values repeat. With black at 0 and white at 1, get(0.5) gives
			// 0x808080.
			if (x <= myX[i]) {
				float k = (x - myX[i - 1]) / (myX[i] - myX[i - 1]);
				return ColorUtil.tintColor(myColors[i - 1], myColors[i], k);
			}
		}
		return myColors[n - 1];
	}
}
