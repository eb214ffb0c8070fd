/*
 * Turns wind speed into a force on swinging objects.
 */
package rs.lib.physics;

/**
 * Physics helpers for the scene's swinging objects.
 */
public class PhysicsUtil {

	/**
	 * Force of a wind on a swinging object, k * |speed|^1.5, signed with the wind direction.
	 */
	public static float computeWindForce(float speed, float k) {
		float f = (float) (k * Math.pow(Math.abs(speed), 1.5));
		// For speed -4 and k 0.5, the force is 0.5 * 8 = 4, returned as -4.
		return speed < 0 ? -f : f;
	}
}
