/*
 * Code that returns a value; RandomUtil.runProbabilityCode() passes that value back to its caller.
 */
package rs.lib.util;

public interface ResultRunnable {
	Object run();
}
