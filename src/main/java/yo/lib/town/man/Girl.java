/*
 * Makes a child the same way as Boy, but from the "girl" skeleton.
 */
package yo.lib.town.man;

import yo.lib.town.creature.CreatureContext;

/**
 * A child drawn from the girl skeleton.
 */
public class Girl extends Boy {

	public Girl(CreatureContext c) {
		super(c, "girl");
	}
}
