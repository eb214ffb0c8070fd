/*
 * Holds one direction of a car street with its depth range and points of interest; the constructor
 * taking one z sets both depths to that value.
 */
package yo.lib.town.street;

import java.util.List;

/**
 * One direction of a car street, between depths z1 and z2.
 */
public class StreetLane {
	public int direction;
	public float z1;
	public float z2;
	public Street street;
	public List<StreetLocation> pois;

	public StreetLane(int direction, float z) {
		this(direction, z, z);
	}

	public StreetLane(int direction, float z1, float z2) {
		this.direction = direction;
		this.z1 = z1;
		this.z2 = z2;
	}
}
