/*
 * Base script for a man, keeping him typed as Man for subclasses and callers.
 */
package yo.lib.town.man;

import yo.lib.town.creature.CreatureScript;

/**
 * Script bound to a Man with typed access.
 */
public class ManScript extends CreatureScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}

	public Man getMan() {
		return myMan;
	}
}
