/*
 * Holds the change flags for the location manager, which listeners read to tell which part
 * changed.
 */
package yo.lib.model.location;

/**
 * What changed in the LocationManager: the id list (all), home, or the selection.
 */
public class LocationManagerDelta {
	public boolean all = false;
	public boolean home = false;
	public boolean selection = false;

	@Override
	public String toString() {
		return "all=" + all + ", home=" + home + ", selection=" + selection;
	}
}
