/*
 * Float helpers for mapping ranges, testing angles, taking fractional parts and formatting
 * decimals with a dot.
 */
package rs.lib.util;

import java.util.Locale;

public class MathUtil {
	private static final float PI2 = (float) (Math.PI * 2);

	/**
	 * Maps x from x1..x2 onto y1..y2 linearly; x outside the range gives the nearer end value.
	 * x1 may be greater than x2.
	 */
	public static float linearReflection(float x, float x1, float x2, float y1, float y2) {
		// x1 must differ from x2. For (5, 0, 10, 100, 200), t = 0.5 and the result is 150; x = 12
		// gives t = 1.2, which is clamped to 200.
		float t = (x - x1) / (x2 - x1);
		if (t <= 0) return y1;
		if (t >= 1) return y2;
		return y1 + (y2 - y1) * t;
	}

	/**
	 * y0 outside x1..x4, y1 between x2 and x3, linear on the slopes x1..x2 and x3..x4.
	 */
	public static float trapezeReflection(float x, float x1, float x2, float x3, float x4, float y0, float y1) {
		// With x1..x4 = 0, 2, 8, 10, y0 = 0 and y1 = 1: x = 1 gives 0.5, x = 5 gives 1, and x = 9
		// gives 0.5.
		if (x <= x2) return linearReflection(x, x1, x2, y0, y1);
		if (x < x3) return y1;
		return linearReflection(x, x3, x4, y1, y0);
	}

	/**
	 * Whether angle lies strictly inside the turn from a0 to a1 (radians), made counter to the
	 * angle's growth when isNegative.
	 */
	public static boolean isBetweenAngles(float a0, float a1, float angle, boolean isNegative) {
		float span = isNegative ? a0 - a1 : a1 - a0;
		float d = isNegative ? a0 - angle : angle - a0;
		// The double modulo maps negative remainders into 0..2π. For a0 = 0, a1 = π/2 and angle =
		// π/4, d = π/4 is below the span, so the result is true. Equal a0 and a1 give a span of 0,
		// so the result is always false.
		span = ((span % PI2) + PI2) % PI2;
		d = ((d % PI2) + PI2) % PI2;
		return d > 0 && d < span;
	}

	/**
	 * Fractional part; negative for negative values, e.g. -1.25 gives -0.25.
	 */
	public static float frac(float value) {
		return value - (int) value;
	}

	/**
	 * Fixed number of decimal digits with a dot, e.g. format(2.345, 1) gives "2.3".
	 */
	public static String format(double value, int decimalDigits) {
		// Locale.US keeps the dot on devices whose locale writes a decimal comma.
		return String.format(Locale.US, "%." + decimalDigits + "f", value);
	}
}
