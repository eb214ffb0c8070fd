/*
 * Copies the points into parallel float arrays at construction, so later changes to the points are
 * not seen. The y values must be Numbers, and an empty point list makes get throw.
 */
package rs.lib;

/**
 * Linear interpolation between points sorted by x; outside them the nearest end value is returned.
 */
public class FloatInterpolator {
	private float[] myX;
	private float[] myY;

	public FloatInterpolator(InterpolatorPoint[] input) {
		myX = new float[input.length];
		myY = new float[input.length];
		for (int i = 0; i < input.length; i++) {
			myX[i] = input[i].x;
			myY[i] = ((Number) input[i].y).floatValue();
		}
	}

	public float get(float x) {
		int n = myX.length;
		if (x <= myX[0]) return myY[0];
		if (x >= myX[n - 1]) return myY[n - 1];
		// Stops at the first x not below the query, so with sorted x values myX[i-1] < x <= myX[i]
		// and the divisor is positive. For points (0,10) and (10,20), get(2.5) gives t 0.25 and
		// the result 12.5.
		int i = 1;
		while (myX[i] < x) i++;
		float t = (x - myX[i - 1]) / (myX[i] - myX[i - 1]);
		return myY[i - 1] + (myY[i] - myY[i - 1]) * t;
	}
}
