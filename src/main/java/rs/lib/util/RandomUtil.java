/*
 * Random picks from ranges, arrays and weighted lists, all built on Math.random().
 */
package rs.lib.util;

import java.util.List;

import rs.lib.Range;

public class RandomUtil {

	/**
	 * A uniform value from min (inclusive) to max (exclusive).
	 */
	public static float range2(float min, float max) {
		return min + (float) Math.random() * (max - min);
	}

	public static float range(Range range) {
		return range.randomise();
	}

	public static long rangeLong(Range range) {
		return (long) range(range);
	}

	/**
	 * A uniform integer from min to max, both inclusive.
	 */
	public static int rangeInt(int min, int max) {
		// There are max - min + 1 slots. For (1, 3), a draw of 0.99 gives floor(2.97) = 2, so the
		// result is 3; max is reachable but never exceeded because the draw stays below 1.
		return min + (int) Math.floor(Math.random() * (max - min + 1));
	}

	public static int intArrayValue(int[] values) {
		// values must not be empty.
		return values[rangeInt(0, values.length - 1)];
	}

	public static <T> T arrayValue(T[] values) {
		return values[rangeInt(0, values.length - 1)];
	}

	/**
	 * An index picked with chance proportional to its weight; 0 when all weights are 0.
	 */
	public static int probabilityIndex(float[] weights) {
		float sum = 0;
		for (float w : weights) sum += w;
		if (sum <= 0) return 0;
		// For weights {1, 0, 3}, the sum is 4. With r = 2.5, index 0 leaves 1.5, index 1 is
		// skipped, and index 2 leaves -1.5, so 2 is returned.
		float r = (float) Math.random() * sum;
		int last = 0;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] <= 0) continue;
			last = i;
			r -= weights[i];
			if (r < 0) return i;
		}
		// This is reached only when float rounding keeps r from dropping below 0; the last
		// positive weight then wins.
		return last;
	}

	/**
	 * Runs one entry, picked with chance proportional to its probability, and returns its result.
	 */
	public static Object runProbabilityCode(List<ProbabilityCode> codes) {
		float[] weights = new float[codes.size()];
		for (int i = 0; i < weights.length; i++) weights[i] = codes.get(i).probability;
		// codes must not be empty.
		return codes.get(probabilityIndex(weights)).runnable.run();
	}
}
