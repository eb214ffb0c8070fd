/*
 * A single-method interface, so an implementation can be given as a lambda.
 */
package rs.lib.sound;

/**
 * Supplies the stereo pan of a sound when it starts, -1 (left) .. 1 (right).
 */
public interface RsPanProvider {
	float run();
}
