/*
 * Actor script that keeps its actor typed as Creature for subclasses.
 */
package yo.lib.town.creature;

import rs.lib.actor.Actor2dScript;

public class CreatureScript extends Actor2dScript {
	
	protected Creature myCreature;

	public CreatureScript (Creature actor) {
		super(actor);
		myCreature = actor;
	}
	
	public Creature getCreature () {
		return myCreature;
	}
}
