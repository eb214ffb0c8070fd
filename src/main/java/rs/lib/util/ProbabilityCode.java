/*
 * A weight need not be a fraction: with weights 1 and 3, the second entry runs three times as
 * often as the first.
 */
package rs.lib.util;

/**
 * Code to run, with its weight for RandomUtil.runProbabilityCode().
 */
public class ProbabilityCode {
	public float probability;
	public ResultRunnable runnable;

	public ProbabilityCode(float probability, ResultRunnable runnable) {
		this.probability = probability;
		this.runnable = runnable;
	}
}
