/*
 * Collects the flags set by LocationInfo setters: all marks a provider change, while server, name,
 * landscape and station each mark one field.
 */
package yo.lib.model.location;

/**
 * What changed in a LocationInfo. A landscape-only change needs no weather reload.
 */
public class LocationInfoDelta {
	public boolean all = false;
	public boolean server = false;
	public boolean name = false;
	public boolean landscape = false;
	public boolean station = false;

	@Override
	public String toString() {
		return "all=" + all + ", server=" + server + ", name=" + name + ", landscape=" + landscape + ", station=" + station;
	}
}
