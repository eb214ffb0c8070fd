/*
 * The stage model queries the landscape through this interface: whether it wants sky, sky mist and
 * mist, and how much of the sun disc its land leaves uncovered.
 */
package yo.lib.stage.model;

/**
 * What the stage model asks of the landscape on stage.
 */
public interface ILandscapeModel {
	boolean wantSky();

	boolean wantSkyMist();

	boolean wantMist();

	/**
	 * Part of the sun disc (global coordinates) not covered by the land, 0 to 1.
	 */
	float getSunShineThroughLevel(float x, float y, float radius);
}
