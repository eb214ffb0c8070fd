/*
 * A plain data holder with a single public outline polygon and no behaviour.
 */
package yo.lib.effects.sheep;

import rs.lib.geom.Polygon;

/**
 * Where a flock may graze: an outline in vector units.
 */
public class SheepArea {
	public Polygon outline;
}
