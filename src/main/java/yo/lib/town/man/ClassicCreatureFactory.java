/*
 * Builds town creatures by name from a static map of builders filled once when the class loads.
 * create looks the name up and returns a new instance of the matching Man, Cat or Dog subclass, or
 * logs a severe message and returns null when no builder is registered.
 */
package yo.lib.town.man;

import java.util.HashMap;

import rs.lib.D;

import yo.lib.town.cat.Cat;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.dog.Dog;

public class ClassicCreatureFactory {

	// @formatter:off
	public final static String[] NAMES = new String[] { 
		"new_man", 
		"woman", 
		"girl", 
		"boy" };
	// @formatter:on

	private static HashMap<String, CreatureBuilder> ourMap = new HashMap<String, CreatureBuilder>();
	static {
		ourMap.put("new_man", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext cc) {
				return new NewMan(cc);
			}
		});
		ourMap.put("woman", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext cc) {
				return new Woman(cc);
			}
		});
		ourMap.put("girl", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext cc) {
				return new Girl(cc);
			}
		});
		ourMap.put("boy", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext cc) {
				return new Boy(cc);
			}
		});

		// "cat" and "dog" are registered here but not listed in NAMES, so code that walks NAMES
		// never builds them; only a direct create call by name does.
		ourMap.put("cat", new CreatureBuilder() {
			@Override
			public Cat create(CreatureContext cc) {
				return new Cat(cc);
			}
		});

		ourMap.put("dog", new CreatureBuilder() {
			@Override
			public Dog create(CreatureContext cc) {
				return new Dog(cc);
			}
		});


	}

	/**
	 * Lookup is by exact, case-sensitive key; a null or unknown name returns null, so callers must
	 * check the result.
	 */
	public static Creature create(CreatureContext cc, String manName) {
		Creature m = null;
		CreatureBuilder mb = ourMap.get(manName);

		if (mb == null) {
			D.severe("ClassicCreatureFactory.create(), builder not found, name=" + manName);
		} else {
			m = mb.create(cc);
		}

		return m;
	}
}
