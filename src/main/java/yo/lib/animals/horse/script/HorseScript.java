/*
 * Actor script bound to one Horse; getHorse casts the base class's actor back to a Horse.
 */
package yo.lib.animals.horse.script;

import rs.lib.actor.Actor2dScript;

import yo.lib.animals.horse.Horse;

/**
 * A script that drives one horse.
 */
public class HorseScript extends Actor2dScript {
	public HorseScript(Horse horse) {
		super(horse);
	}

	public Horse getHorse() {
		return (Horse) myActor;
	}
}
