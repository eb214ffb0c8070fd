/*
 * Links one street and one avenue by their indices; the street and avenue fields stay null until
 * assigned.
 */
package yo.lib.town.street;

/**
 * Crossing of a street and an avenue, given by their indices among streets and avenues.
 */
public class Intersection {
	public int streetIndex;
	public int avenueIndex;
	public Street street;
	public Avenue avenue;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}
}
