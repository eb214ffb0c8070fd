/*
 * Holds the position and scale of one decoration, set once by the constructor.
 */
package yo.lib.town.car;

/**
 * Place and scale of one decoration on the hippie bus, in unscaled units.
 */
public class HippoDecorationPlate {
	public float x;
	public float y;
	public float scale;

	public HippoDecorationPlate(float x, float y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
