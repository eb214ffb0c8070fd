/*
 * Reports whether a point in global coordinates hits the implementing object.
 */
package yo.lib.stage;

public interface IHitPointChecker {
	boolean hitTestPoint(float globalX, float globalY);
}
