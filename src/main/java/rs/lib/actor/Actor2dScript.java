/*
 * Binds a Script to the Actor2d given at construction; subclasses act on myActor in their hooks.
 */
package rs.lib.actor;

import rs.lib.script.Script;

/**
 * A script that drives one actor.
 */
public class Actor2dScript extends Script {
	protected Actor2d myActor;

	public Actor2dScript(Actor2d actor) {
		myActor = actor;
	}

	public Actor2d getActor() {
		return myActor;
	}
}
