/*
 * Supplies the per-span blend for FastInterpolator. With a 0, b 3 and t01 0.5 the blend is 1.5,
 * which rounds to 2.
 */
package rs.lib;

/**
 * Interpolates Integer values linearly, rounding to the nearest integer.
 */
public class IntegerInterpolator extends FastInterpolator {

	public IntegerInterpolator(InterpolatorPoint[] input) {
		super(input);
	}

	@Override
	protected Object doInterpolate(float t01, Object y0, Object y1) {
		int a = ((Number) y0).intValue();
		int b = ((Number) y1).intValue();
		return Integer.valueOf(Math.round(a + (b - a) * t01));
	}
}
