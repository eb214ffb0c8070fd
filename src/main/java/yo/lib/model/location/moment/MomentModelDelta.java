/*
 * Flags that a MomentModel change carries for its listeners. MomentDay sets day when the local
 * date or season moves, and location holds a LocationDelta, which is null by default.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel: everything, the moment, its weather, day or astro state, or the
 * location (its delta).
 */
public class MomentModelDelta {
	public boolean all = false;
	public boolean moment = false;
	public boolean weather = false;
	public boolean day = false;
	public boolean astro = false;
	public LocationDelta location;

	@Override
	public String toString() {
		return "all=" + all + ", moment=" + moment + ", weather=" + weather + ", day=" + day + ", astro=" + astro + ", location=" + location;
	}
}
