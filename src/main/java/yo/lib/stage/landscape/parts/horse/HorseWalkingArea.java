/*
 * Plain public data for one horse walking strip: its left and right borders, its y level, which
 * sides are open as entrances, and a location transform; it has no behaviour.
 */
package yo.lib.stage.landscape.parts.horse;

import rs.lib.actor.Actor2dLocationTransform;

/**
 * A strip of ground where horses walk, in vector units; an entrance side lets them walk in and
 * out there.
 */
public class HorseWalkingArea {
	public float leftBorder;
	public float rightBorder;
	public boolean leftEntrance;
	public boolean rightEntrance;
	public float y;
	public Actor2dLocationTransform locationTransform;
}
