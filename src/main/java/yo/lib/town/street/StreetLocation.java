/*
 * Describes a place that scripts and spawners use: a road or lane, an optional x, z and anchor, a
 * direction and a bigThreat flag.
 */
package yo.lib.town.street;

/**
 * A place on the street map. NaN x or z, and anchor -1, mean "not given"; anchor 1 is the x1 end
 * of a street and 2 its x2 end.
 */
public class StreetLocation {
	public String id;
	public Road road;
	public StreetLane lane;
	/**
	 * NaN is unequal to every value, itself included, so test for a given x or z with Float.isNaN,
	 * not ==.
	 */
	public float x = Float.NaN;
	public float z = Float.NaN;
	public int anchor = -1;
	public int direction = 0;
	public boolean bigThreat = false;

	@Override
	public String toString() {
		return "StreetLocation, x=" + x + ", z=" + z + ", road=" + road + ", id=" + id;
	}
}
