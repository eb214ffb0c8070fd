/*
 * Lets a caller supply how a creature is made from a creature context.
 */
package yo.lib.town.man;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

public interface CreatureBuilder {
	Creature create(CreatureContext cc);
}
